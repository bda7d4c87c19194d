package futures

interface ResultCallback<T> {
    fun onSuccess(result: T)

    fun onFailure(t: Throwable)
}
