/*
 * Mutable vendor record holding a service, phone, name and classification, which defaults to
 * Convenient.
 */
package co.zaldaza.android.model.etc

class Vendor {
    var id = 0
    var text: String? = null
    var service = ""
    var classification = VendorClassification.Convenient
    var phone = ""
    var name = ""
}
