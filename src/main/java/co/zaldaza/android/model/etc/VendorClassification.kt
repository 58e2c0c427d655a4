/*
 * The two vendor categories, each carrying a Korean description in desc.
 */
package co.zaldaza.android.model.etc

enum class VendorClassification private constructor(val desc: String) {
    Move("입주관련"),
    Convenient("인근 생활편의시설");
}
