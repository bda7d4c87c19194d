package holders

/** Four loosely typed values; kind tells which option group they stand for. */
class ParamGroup(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int,
)
