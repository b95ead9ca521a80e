/*
 * Runs queued EventActions one at a time, in the order they were added, on a single background
 * thread started by the constructor. Producers on any thread call addEventAction; the worker
 * blocks on the deque until an action arrives, and it logs anything an action throws without
 * stopping. destroy drops pending actions and queues a Shutdown marker. The marker ends the loop,
 * which calls postCall to match the preCall made when the worker started and then shuts the
 * executor down.
 */
package de.priritor.userdeactivator.optimizer.listener;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.userdeactivator.optimizer.listener.threading.ProductSpecificThreadingHelpers;

import jakarta.annotation.Nonnull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is cretaing a processing queue on which Events can be put.
 * 
 * This queue is then processed asynchronously
 */
@JiraComponent
public class EventProcessing implements Runnable, DisposableBean {
  private final LinkedBlockingDeque<EventAction> eventQueue;
  private final ExecutorService executor;
  private final Logger logger = LoggerFactory.getLogger(EventProcessing.class);

  private final ProductSpecificThreadingHelpers threadingHelpers;

  @Autowired
  public EventProcessing(ProductSpecificThreadingHelpers threadingHelpers) {
    eventQueue = new LinkedBlockingDeque<>();
    // One thread, so actions never run concurrently and keep their queue order.
    executor = Executors.newSingleThreadExecutor();
    this.threadingHelpers = threadingHelpers;
    // Submitting this starts the consuming loop at construction.
    executor.submit(this);
  }

  public void addEventAction(@Nonnull EventAction eventAction) {
    eventQueue.add(eventAction);
  }

  @Override
  public void run() {
    threadingHelpers.preCall();

    try {
      while (true) { // exit by terminator only
        EventAction next;
        try {
          next = eventQueue.take();
        } catch (InterruptedException ex) {
          logger.error("Got interrupted while taking from the queue");
          Thread.currentThread().interrupt();
          continue;
        } catch (Exception e) {
          logger.error("Got this while trying to take from the queue", e);
          continue;
        }

        // The marker only ends the loop; its execute is never called.
        if (next instanceof Shutdown) {
          break;
        }

        try {
          next.execute();
        } catch (Throwable e) {
          logger.error("Unexpected Error", e);
        }
      }
    } finally {
      threadingHelpers.postCall();
      executor.shutdownNow();
    }
  }

  @Override
  public void destroy() throws Exception {

    // Actions still waiting are discarded and never executed.
    eventQueue.clear(); // make sure the terminator is processed next
    addEventAction(new Shutdown());

  }

  private static class Shutdown implements EventAction {
    @Override
    public void execute() {
      // do nothing
    }
  }

}
