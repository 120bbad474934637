@file:JvmName("SingleWorkerFragmentKt")

package calraro.ahma.me.captinriyade.fragments

/**
 * These keys are file-private; the fragment itself reads "userid" and "name".
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
