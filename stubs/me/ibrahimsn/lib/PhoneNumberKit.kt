// Stand-in for PhoneNumberKit (me.ibrahimsn.lib, which no registry serves): example numbers come
// from libphonenumber, which is served.
package me.ibrahimsn.lib

import android.content.Context
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneNumberKit(context: Context) {
    /** libphonenumber's example mobile number of the country with this ISO code, e.g. "iq". */
    fun getExampleNumber(iso: String): Phone? =
        PhoneNumberUtil.getInstance().getExampleNumberForType(iso.uppercase(), PhoneNumberUtil.PhoneNumberType.MOBILE)
            ?.let { Phone(it.countryCode, it.nationalNumber) }
}

class Phone(val countryCode: Int, val nationalNumber: Long)
