/*
 * A small observer list kept in a copy-on-write list. Each notify walks a snapshot, so adding or
 * removing an observer during a notify does not change that pass.
 */
package cn.quamerix.gpps.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Receives what an [Observable] notifies.
 */
fun interface Observer {
    fun update(observable: Observable, arg: Any?)
}

/**
 * A list of observers; each notifyObservers reaches every one of them.
 */
open class Observable {
    private val observers = CopyOnWriteArrayList<Observer>()

    fun addObserver(observer: Observer) {
        // An observer added twice is kept once, so it gets one update per notify.
        observers.addIfAbsent(observer)
    }

    fun deleteObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun deleteObservers() {
        observers.clear()
    }

    fun countObservers(): Int = observers.size

    fun notifyObservers(arg: Any? = null) {
        for (observer in observers) {
            observer.update(this, arg)
        }
    }
}
