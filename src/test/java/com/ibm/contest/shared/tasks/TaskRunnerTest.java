package com.ibm.contest.shared.tasks;

import com.ibm.contest.shared.tasks.TaskRunner.TaskType;
import com.ibm.contest.shared.testutil.TaskRunnerFeedbackMock;

import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

public class TaskRunnerTest extends TestCase {
  private static final String THREAD_NAME = "TestTaskRunnerThread";
  private final Random random = new Random();
  
  protected void setUp() throws Exception {
    super.setUp();
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Tests a user task stops another user task from running.
   */
  public void testUserUserCollision() {
    TaskRunnerFeedbackMock mock = new TaskRunnerFeedbackMock();
    TaskRunner taskRunner = new TaskRunner(this, THREAD_NAME, mock);
    taskRunner.runAsync(new TimedTask(500), TaskType.FROM_USER);
    taskRunner.runAsync(new TimedTask(0), TaskType.FROM_USER);
    assertEquals(1, taskRunner.taskCount());
    List<String> displayerHistory = mock.getHistory();
    assertEquals(1, displayerHistory.size());
    assertEquals("Info: " + TaskRunner.BUSY_TITLE +  "/" + TaskRunner.BUSY_MSG, displayerHistory.get(0));    
  }

  /**
   * Tests a user and delayable task stops another user task from running.
   */
  public void testUserDelayableUserCollision() {
    TaskRunnerFeedbackMock mock = new TaskRunnerFeedbackMock();
    TaskRunner taskRunner = new TaskRunner(this, THREAD_NAME, mock);
    taskRunner.runAsync(new TimedTask(500), TaskType.FROM_USER_AND_DELAYABLE);
    taskRunner.runAsync(new TimedTask(0), TaskType.FROM_USER);
    assertEquals(1, taskRunner.taskCount());
    List<String> displayerHistory = mock.getHistory();
    assertEquals(1, displayerHistory.size());
    assertEquals("Info: " + TaskRunner.BUSY_TITLE +  "/" + TaskRunner.BUSY_MSG, displayerHistory.get(0));    
  }

  /**
   * A from-user task is queued behind a running background task without a busy message.
   */
  public void testUserBackgroundCollision() {
    TaskRunnerFeedbackMock mock = new TaskRunnerFeedbackMock();
    TaskRunner taskRunner = new TaskRunner(this, THREAD_NAME, mock);
    taskRunner.runAsync(new TimedTask(500), TaskType.BACKGROUND);
    taskRunner.runAsync(new TimedTask(0), TaskType.FROM_USER);
    assertEquals(2, taskRunner.taskCount());
    List<String> displayerHistory = mock.getHistory();
    assertEquals(0, displayerHistory.size());
  }

  /**
   * Tests a task run synchronously.
   */
  public void testSynchronous() {
    TaskRunnerFeedbackMock mock = new TaskRunnerFeedbackMock();
    TaskRunner taskRunner = new TaskRunner(this, THREAD_NAME, mock);
    taskRunner.runSync(new TimedTask(2000), TaskType.BACKGROUND);
    assertEquals(0, taskRunner.taskCount());
    List<String> displayerHistory = mock.getHistory();
    assertEquals(0, displayerHistory.size());
  }

  /**
   * Enqueues random combinations of background tasks, one from-user task, and then delayable or
   * background tasks. None of them should be rejected.
   */
  public void testRandomLegalCombinations() throws InterruptedException {
    TaskRunnerFeedbackMock mock = new TaskRunnerFeedbackMock();
    TaskRunner taskRunner = new TaskRunner(this, THREAD_NAME, mock);
    
    // Try 4 random combos of legal non-colliding tasks
    for (int attempt = 0; attempt < 4; attempt++) {
      int numTasks = random.nextInt(10 * (1 + random.nextInt(2))) + 1;
      int userTaskIndex = 0;
      if (numTasks > 1) {
        userTaskIndex = random.nextInt(numTasks - 1);
      }
      int totalTasksDelay = 0;
      for (int taskIndex = 0; taskIndex < numTasks; taskIndex++) {
        int delay = generateTaskDelay(taskIndex);
        totalTasksDelay += delay;
        TaskType taskType = generateTaskType(taskIndex, userTaskIndex);
        taskRunner.runAsync(new TimedTask(delay), taskType);
      }
      List<String> displayerHistory = mock.getHistory();
      assertEquals(0, displayerHistory.size());
      assertEquals(numTasks, taskRunner.taskCount());
      
      while(taskRunner.taskCount() > 0) {
        Thread.sleep(500);
      }
      
    }    
  }

  // All tasks before the user task index are background tasks, and all tasks
  // after it are randomly delayable or background tasks.
  private TaskType generateTaskType(int currentIndex, int userTaskIndex) {
    if (currentIndex < userTaskIndex) {
      return TaskType.BACKGROUND;
    }
    else if (currentIndex == userTaskIndex) {
      return TaskType.FROM_USER;
    }
    else {
      if (random.nextBoolean()) {
        return TaskType.FROM_USER_AND_DELAYABLE;
      }
      else {
        return TaskType.BACKGROUND;
      }
      
    }    
  }

  // The first task takes some time so the later tasks are still queued when they are counted.
  private int generateTaskDelay(int currentIndex) {
    if (currentIndex == 0) {
      return 500;
    }
    else if (random.nextBoolean()) {
      return random.nextInt(99) + 1;  // +1 to guarantee > 0
    }
    else { 
      return 0;
    }
  }

  private static class TimedTask implements Runnable {
    private final int millis;
    
    public TimedTask(int millis) {
      if (millis < 0) {
        throw new IllegalArgumentException();
      }
      
      this.millis = millis;
    }
    
    public void run() {
      try {
        if (millis > 0) {
          Thread.sleep(millis);
        }
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
}
