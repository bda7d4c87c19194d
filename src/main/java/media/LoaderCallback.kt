/*
 * A source of type T asks through this callback to keep loading.
 */
package media

interface LoaderCallback<T> {
    fun onContinueLoadingRequested(source: T)
}
