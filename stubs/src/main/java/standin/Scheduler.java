// Stand-in scheduler behind Bukkit.getScheduler(): time moves only in ticks (20 to a second), and
// every task, asynchronous ones too, runs on the tick it is due.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Consumer<BukkitTask> body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin owner, Consumer<BukkitTask> body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private BukkitTask add(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, t -> task.run(), 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        // The task runs on the thread that calls tick(), not on a separate thread as in Bukkit.
        return add(plugin, t -> task.run(), delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, t -> task.run(), delay, Math.max(1, period));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period));
    }

    /** Advances one tick and runs the tasks due then; an exception in one is logged. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) {
                continue;
            }
            try {
                task.body.accept(task);
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(java.util.logging.Level.WARNING, "Task of " + task.owner.getName() + " threw", e);
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
