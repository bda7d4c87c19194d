package common

object MimeKinds {
    @JvmStatic
    fun isImage(mimeType: String): Boolean {
        return mimeType.substringBefore('/') == "image"
    }
}
