package co.zaldaza.android.lib.webview

import java.io.Serializable

// webView에서 가져오는 값들
class ArgsDTO: Serializable {
    /**
     * Both fields are read-only and start null, so they can only be filled by reflection-based
     * deserialization.
     */
    val type: String? = null        // 요청의 이름
    val args: String? = null   // 추가로 전달할 값
}
