package calraro.ahma.me.captinriyade.fragments

/**
 * Argument bundle keys, private to this file and never read here.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
