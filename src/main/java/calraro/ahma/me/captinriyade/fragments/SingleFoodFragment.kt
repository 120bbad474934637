package calraro.ahma.me.captinriyade.fragments

/**
 * These keys are private to this file. Other fragment files declare their own copies.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
