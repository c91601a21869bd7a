// Stand-in for the maker's lib.sdk.net.jobs: the jobs NetworkRepository's observers launch on
// the main thread to publish a changed connectivity or transport to its LiveData.
package lib.sdk.net.jobs

import com.miderex.sdk.net.ConnectivityObserver
import com.miderex.sdk.net.TransportObserver
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ConnectivityUpdateJob(private val observer: ConnectivityObserver, completion: Continuation<*>?) :
    (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val repository = observer.binder.repository
        repository.connectedLiveData.value = repository.connected
        return Unit
    }
}

class TransportUpdateJob(private val observer: TransportObserver, completion: Continuation<*>?) :
    (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val repository = observer.binder.repository
        repository.transportLiveData.value = repository.transportType
        return Unit
    }
}
