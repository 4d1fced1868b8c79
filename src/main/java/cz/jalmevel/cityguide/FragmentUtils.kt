/*
 * Builds fragments by reflection from a fully qualified class name, given directly or read from a
 * string resource, using the public no-argument constructor and attaching an optional arguments
 * bundle.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

inline fun <reified T: Fragment> Context.getFragment(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): T? {

    val frName = getString(fragmentClassNameRes)

    return try {
        // Because T is reified, the as? cast checks the real type, so a class that is not a T
        // gives null instead of a wrongly typed fragment.
        when (val fr: T? = Class.forName(frName).getConstructor().newInstance() as? T) {
            null -> null
            else -> {
                if (null != argsBundle)
                    fr.arguments = argsBundle
                fr
            }
        }
    } catch (e: Exception) { null }
}

inline fun <reified T: Fragment> Context.getFragment(fragmentClassName: String, argsBundle: Bundle? = null): T? {

    return try {
        when (val fr: T? = Class.forName(fragmentClassName).getConstructor().newInstance() as? T) {
            null -> null
            else -> {
                if (null != argsBundle)
                    fr.arguments = argsBundle
                fr
            }
        }
    } catch (e: Exception) { null }
}

/**
 * Non-generic variant returning a plain Fragment.
 */
fun Context.getFragmentX(@StringRes fragmentClassNameRes: Int, argsBundle: Bundle? = null): Fragment? {

    val frName = getString(fragmentClassNameRes)

    return try {
        when (val fr = Class.forName(frName).getConstructor().newInstance() as? Fragment) {
            null -> null
            else -> {
                if (null != argsBundle)
                    fr.arguments = argsBundle
                fr
            }
        }
    } catch (e: Exception) { null }
}
