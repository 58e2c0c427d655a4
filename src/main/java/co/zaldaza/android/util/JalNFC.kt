/*
 * Holds an id and three nullable flags, assignable only inside this class.
 */
package co.zaldaza.android.util

class JalNFC {
    var id: Long? = null
        private set
    var avaliable: Boolean? = null
       private set
    var bePatrol:Boolean? = null
       private set
    var beBeautify:Boolean? = null
       private set
}
