package chunks

/** The index of a media chunk. */
class IndexData
