// Stand-in for the maker's process log library (not in the tree): the levels a child process's
// output streams are logged at.
package process.stream.log.level

enum class StreamLogLevel {
    VERBOSE, INFO, ERROR
}
