package de.priritor.userdeactivator.optimizer.listener;

/**
 * This class holds an unit of work that needs to be done when building an action from a listener.
 * 
 * It is supposed to be put into the event queue processor and should contain all the required information that has
 * been retrieved by the listener.
 */
public interface EventAction {
  /**
   * Runs on the EventProcessing worker thread; exceptions thrown here are logged there and do not
   * stop the queue.
   */
  void execute();
}
