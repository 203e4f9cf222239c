/*
 * Declares an internal contract to store, clear and read a view context by name.
 */
package com.dynatrace.agent.view

internal interface ViewContextStorage {

    fun storeContext(name: String)

    fun clearContext()

    fun provideContext(): ViewContext?
}
