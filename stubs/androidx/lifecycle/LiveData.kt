// Stand-in for androidx.lifecycle.LiveData / MutableLiveData / Observer (lifecycle-livedata is not served
// for the desktop): a value holder whose observers are called on the main thread and are dropped when
// their LifecycleOwner is destroyed. CameraX's PreviewView.previewStreamState is one.
package androidx.lifecycle

import android.os.Handler
import android.os.Looper

/**
 * Observers here get every value whatever their owner's state, and setValue accepts any thread;
 * androidx LiveData delivers only to owners at least STARTED and throws when setValue is called
 * off the main thread.
 */
fun interface Observer<T> {
    fun onChanged(value: T)
}

abstract class LiveData<T>(initialValue: T? = null) {
    private val observers = LinkedHashMap<Observer<in T>, LifecycleOwner?>()
    private var data: T? = initialValue
    private var hasValue = initialValue != null
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    open fun getValue(): T? = data

    fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        observers[observer] = owner
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    source.lifecycle.removeObserver(this)
                    removeObserver(observer)
                }
            }
        })
        @Suppress("UNCHECKED_CAST")
        if (hasValue) observer.onChanged(data as T)
    }

    fun removeObserver(observer: Observer<in T>) {
        observers.remove(observer)
    }

    protected open fun setValue(value: T) {
        data = value
        hasValue = true
        observers.keys.toList().forEach { it.onChanged(value) }
    }

    protected open fun postValue(value: T) {
        mainHandler.post { setValue(value) }
    }
}

open class MutableLiveData<T>(initialValue: T? = null) : LiveData<T>(initialValue) {
    public override fun setValue(value: T) = super.setValue(value)
    public override fun postValue(value: T) = super.postValue(value)
}
