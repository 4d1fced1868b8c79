package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment

/**
 * Base of the screens with their own layout (not a widget list).
 */
open class BaseFragment : Fragment()
