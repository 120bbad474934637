package calraro.ahma.me.captinriyade.fragments

/**
 * Bundle keys, private to this file, for fragment arguments.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
