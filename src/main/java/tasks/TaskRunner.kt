package tasks

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs work off the main thread, one task at a time. */
class TaskRunner {

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    fun load(task: Runnable) {
        executor.execute(task)
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
