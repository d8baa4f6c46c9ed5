/**
 * One unit of background work. execute receives the context that reports its progress and signals
 * cancellation.
 */
public interface Task {
   void execute(TaskContext2 context) throws Exception;
}
