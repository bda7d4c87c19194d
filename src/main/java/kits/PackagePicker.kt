package kits

import android.content.Context

import androidx.browser.customtabs.CustomTabsClient

object PackagePicker {
    /** The package to open custom tabs in, or null where no browser supports them. */
    @JvmStatic
    fun pick(context: Context, ignoreDefault: Boolean, candidates: List<String>): String? {
        return CustomTabsClient.getPackageName(context, candidates, ignoreDefault)
    }
}
