package app.feedback

/** What an update check is for: the page asking, its source, and what runs once the check is done. */
class UpdateRequest {
    /**
     * Every field has a value from the start, and an unset callback does nothing when run.
     */
    var page: String = ""
    var source: String = ""
    var callback: () -> Unit = {}
}
