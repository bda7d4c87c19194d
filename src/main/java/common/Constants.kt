package common

import java.util.UUID

object Constants {
    @JvmField
    val NIL_UUID = UUID(0L, 0L)
}
