/*
 * Instantiates the Config subclass named by the config_class string through reflection, so that
 * class needs a public no-argument constructor.
 */
package cz.jalmevel.cityguide.config

import android.content.Context
import cz.jalmevel.cityguide.R

object ConfigManager {

    /**
     * Vytvoří konfiguraci klienta, jejíž třídu jmenuje řetězec `config_class`.
     */
    fun getConfigClass(context: Context): Config =
            Class.forName(context.getString(R.string.config_class)).getConstructor().newInstance() as Config
}
