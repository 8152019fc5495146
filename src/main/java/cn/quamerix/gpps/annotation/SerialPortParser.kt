package cn.quamerix.gpps.annotation

/**
 * Marks a function that turns the bytes of a serial device named [name] into its value.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SerialPortParser(val name: String)
