package ranges

/** A progression from [first] by step; [last] is the last value it reaches before passing endInclusive. */
open class IntProgression(start: Int, endInclusive: Int, step: Int) {
    val first: Int = start

    val last: Int = if (step > 0 && start < endInclusive || step < 0 && start > endInclusive)
        (endInclusive - (endInclusive.toLong() - start) % step).toInt() else endInclusive
}
