package com.ibm.contest.shared.tasks;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Executes tasks in a queue, one at a time, on a single named thread. Each task runs while holding
 * the task lock supplied at construction.
 * <p/>
 * A from-user task is rejected with a busy message while another from-user or from-user and delayable
 * task is queued or running. Background tasks never block user tasks.
 * <p/>
 * TaskRunner is thread-safe.
 */
public class TaskRunner {
  public static final String BUSY_MSG = "This action cannot be performed until the current action completes.";
  public static final String BUSY_TITLE = "Busy";
  
  public enum TaskType { 
    /**
     * A user task is rejected with a busy message if another user task is queued or running.
     */
    FROM_USER,
    
    /**
     * A background task is always queued and does not block user tasks.
     */
    BACKGROUND,
    
    /**
     * A from-user and delayable task is always queued, but counts as a user task and so blocks later from-user tasks.
     */
    FROM_USER_AND_DELAYABLE,

  }

  private final LinkedList<TaskRecord>            taskQueue     = new LinkedList<TaskRecord>();
  private final ScheduledExecutorService          executor;
  private final Object                            TASKRUNNER_LOCK = new Object();
  private final Object                            TASK_LOCK;
  private final TaskRunnerFeedback   taskRunnerFeedback;
  private int userTaskCount = 0;
  
  public TaskRunner(Object taskLock, final String threadName, TaskRunnerFeedback taskRunnerFeedback) {
    if (taskLock == null) {
      throw new IllegalArgumentException();
    }
    
    TASK_LOCK = taskLock;
    
    ThreadFactory factory = new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, threadName);
        thread.setDaemon(true);
        return thread;
      }
    };

    executor = Executors.newSingleThreadScheduledExecutor(factory);

    this.taskRunnerFeedback = taskRunnerFeedback;
  }

  public void runAsync(final Runnable task, final TaskType taskType) {
    synchronized(TASKRUNNER_LOCK) {
      
      if (taskType == null) {
        throw new IllegalArgumentException("null taskType");
      }
      if (containsTask(task)) {
        throw new IllegalArgumentException();
      }
      
      if (taskType == TaskType.FROM_USER && userTaskCount > 0) {
        taskRunnerFeedback.showBusyMessage();
        return;
      }
      
      if (isUserTask(taskType)) {
        userTaskCount++;
      }
      
      TaskRecord taskRecord = new TaskRecord(task, taskType);
      taskQueue.addLast(taskRecord);
      if (taskQueue.size() <= 1) {
        runNextTask();
      }
    }
  }
  
  public void runSync(final Runnable task, final TaskType taskType) {
    runAsync(task, taskType);
    
    while(containsTask(task)) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException e) {
        
      }
    }
  }

  public int taskCount() { 
    synchronized(TASKRUNNER_LOCK) {
      return taskQueue.size();
    }
  }
  
  public boolean containsTask(Runnable task) {
    synchronized(TASKRUNNER_LOCK) {
      for (TaskRecord taskRecord : taskQueue) {
        if (taskRecord.getTask() == task) {
          return true;
        }
      }
      return false;
    }
  }

  private void runNextTask() {
    if (taskQueue.size() > 0) {
      executor.execute(new IterativeRunner(taskQueue.getFirst().getTask()));
    }
  }
  
  private boolean isUserTask(TaskType taskType) {
    if (taskType == TaskType.FROM_USER || taskType == TaskType.FROM_USER_AND_DELAYABLE) {
      return true;
    }
    return false;
  }
  
  private static class TaskRecord {
    private final Runnable task;
    private final TaskType type;
    
    public TaskRecord(Runnable task, TaskType type) {
      this.task = task;
      this.type = type;
    }
    
    public Runnable getTask() {
      return task;
    }
    
    public TaskType getType() {
      return type;
    }
  }
  
  private class IterativeRunner implements Runnable {
    private final Runnable                          task;
    
    public IterativeRunner(Runnable task) {
      if (task == null) {
        throw new IllegalArgumentException();
      }
      
      this.task = task;
    }

    public void run() {
      try {
        try {
          synchronized (TASK_LOCK) {
            task.run();
          }
        }
        catch (RuntimeException e) {
          taskRunnerFeedback.logThrowable(e);
        }
      }
      finally {
        synchronized(TASKRUNNER_LOCK) { 
          TaskType typeJustRun = taskQueue.getFirst().getType();
          if (isUserTask(typeJustRun)) {
            userTaskCount--;
          }
          taskQueue.removeFirst();
          runNextTask();
        }
      }      
    }
  }


}
