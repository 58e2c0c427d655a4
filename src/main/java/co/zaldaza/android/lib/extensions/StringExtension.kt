/*
 * Validates and formats phone numbers through libphonenumber, tests names against character-class
 * regexes, URL-encodes and decodes text, and turns a JSONObject into a Map. checkRealName runs the
 * name checks in a fixed order and returns the first failing message, or an empty string when all
 * pass. The phone helpers catch parse errors and return null or false instead of throwing.
 */
package co.zaldaza.android.lib.extensions

import com.google.i18n.phonenumbers.PhoneNumberUtil
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Pattern

/** 한국 지역번호 기준 *
 * @param includeCountryCode : +821012345678
 * @param  withFormatting : 02-123-2345, 010-1234-5678
 **/
fun String.formattedPhoneNumber(includeCountryCode: Boolean = false, formatRegion: String? = null, withFormatting: Boolean = false, defaultRegion: String = "KR"): String? {
    val phoneUtil = PhoneNumberUtil.getInstance()
    // The parameter is shadowed by this local, so a null formatRegion falls back to defaultRegion;
    // parsing itself always uses defaultRegion.
    val formatRegion = formatRegion ?: defaultRegion
    // Invalid numbers become null through takeIf, and parse exceptions are caught to null; for
    // example, "01012345678" with includeCountryCode yields "+821012345678".
    return try {
        phoneUtil.parse(this, defaultRegion)
            .takeIf { phoneUtil.isValidNumber(it) }
            ?.let {
                if (includeCountryCode)
                    phoneUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.E164)
                else
                    phoneUtil.formatNumberForMobileDialing(it, formatRegion, withFormatting)
            }
    } catch (e: Exception) {
        null
    }
}

/** 전화번호 유효성 체크 (기본 지역: 한국) **/
fun String.isValidPhoneNumber(defaultRegion: String = "KR"): Boolean {
    val phoneUtil = PhoneNumberUtil.getInstance()
    return try {
        phoneUtil.isValidNumber(phoneUtil.parse(this, defaultRegion))
    } catch (e: Exception) {
        false
    }
}

/** 문자열 길이 체크 **/
fun String.isValidLength(min: Int, max: Int): Boolean {
    val len = this.length
    return (len in min..max)
}

/** 닉네임 패턴 체크 **/
fun String.nickNamePatternCheck(): Boolean {
    // The result is negated: it is true when any character falls outside Hangul, Latin letters,
    // digits, ".,_-" and whitespace. An empty string also gives true, because the pattern needs at
    // least one character.
    return !Pattern.matches("^[ㄱ-ㅎㅏ-ㅣ가-힣a-zA-Z0-9.,_\\-\\s]+\$", this)
}

/** 실명 첫글자는 숫자 체크 **/
fun String.realName1stCharCheck(): Boolean {
    return Pattern.matches("^[0-9].*", this)
}

/** 실명 패턴 체크: 한글 또는 영문 글자가 2자 미만이면 true **/
fun String.realNamePatternCheck(): Boolean {
    var count = 0
    // Only Hangul syllables and Latin letters are counted, and map is used just for this side
    // effect; "1a2" counts 1 and returns true.
    this.map { c ->
        if (Pattern.matches("^[가-힣a-zA-Z]+\$", c.toString())) {
            count++
        }
    }
    // True means fewer than two letters, which checkRealName treats as a failure.
    return (count < 2)
}

/** 자음,모음 패턴 체크 **/
fun String.haveJaEumMoEum(): Boolean {
    val patterns = "[ㄱ-ㅎㅏ-ㅣ]+".toRegex()
    // True if any standalone consonant or vowel appears, such as "홍ㄱ".
    return patterns.containsMatchIn(this)
}

/** 한글만 사용 체크 **/
fun String.withOnlyKoreanName(): Boolean {
    // Spaces are allowed; an empty string or any Latin letter fails.
    val pattern = "^[가-힣 ]+$".toRegex()
    return pattern.matches(this)
}

/** 파라미터 인코딩 UTF-8 **/
fun String.encodeUTF8(): String {
    return URLEncoder.encode(this, "UTF-8")
}

/** 파라미터 디코딩 UTF-8 **/
fun String.decodeUTF8(): String {
    return URLDecoder.decode(this, "UTF-8")
}

fun String.checkRealName(): String {
    // Order matters: emptiness is tested before length. "홍ㄱ" passes length and the digit check,
    // but it stops at the letter-count message before the jamo check is reached.
    return when {
        this.isEmpty() -> "실명을 입력해주세요"
        this.length < 2 -> "실명은 2자 이상이어야합니다"
        this.realName1stCharCheck() -> "실명의 첫 글자에 숫자는 들어갈 수 없습니다"
        this.realNamePatternCheck() -> "실명은 2자 이상의 한글 또는 영어가 포함됩니다"
        this.haveJaEumMoEum() -> "자음, 모음은 포함될 수 없습니다."
        else -> ""
    }
}

fun JSONObject.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()

    // Nested objects and arrays are converted recursively, so the result holds no JSONObject or
    // JSONArray values.
    this.keys().asSequence().forEach { key ->
        var value = this[key]

        if (value is JSONArray) {
            val array = value
            // Array elements are keyed "0", "1", and so on in a temporary JSONObject, which is
            // then recursed into so that nested elements are converted too.
            value = (0 until array.length()).associate { index -> index.toString() to array.get(index) }.let {
                JSONObject(it).toMap().values.toList()
            }
        } else if (value is JSONObject) {
            value = value.toMap()
        } else if (value == JSONObject.NULL) {
            // The JSON null marker becomes a Kotlin null.
            value = null
        }

        map[key] = value
    }
    return map
}
