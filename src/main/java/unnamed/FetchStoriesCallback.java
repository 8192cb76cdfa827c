/*
 * Posted by FetchStoriesTask to report a fetch: the listener gets the service's whole story map,
 * not just this page, plus any error.
 */
package unnamed;

class FetchStoriesCallback implements Runnable {
    final FetchStoriesTask task;
    final String errorMessage;
    FetchStoriesCallback(FetchStoriesTask task, String errorMessage) {
        this.task = task;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        if (task.listener != null) {
            task.listener.onStoriesLoaded(task.taskId, task.service.stories, errorMessage);
        }
    }
}
