package fleet.util.logging

import java.util.logging.Logger

object KLoggers {
    /**
     * A logger named after the class of the calling file.
     */
    fun logger(): Logger =
        Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass.name)
}
