// Stand-in for the Minecraft server and ProtocolLib that host Packer (stubs/): the host's part and no more.
// It answers Bukkit's static calls, loads the plug-in that plugin.yml names, ticks 20 times a second for
// BukkitRunnable timers, runs async tasks on worker threads, hands events to @EventHandler methods and
// resource-pack packets to ProtocolLib listeners. main() is the start: a console of join, status and stop.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

public class StandInServer implements Server, PluginManager, PluginLoader, BukkitScheduler, ProtocolManager {
    public static final int UPLOAD_PORT = 8765;

    public final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    public final List<PacketListener> packetListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> eventHandlers = new CopyOnWriteArrayList<>();
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");
    private final File pluginsFolder;
    private final String version;
    private volatile long tick;
    private JavaPlugin plugin;

    public StandInServer(File pluginsFolder, String version) {
        this.pluginsFolder = pluginsFolder;
        this.version = version;
        Bukkit.setServer(this);
        mainThread.setDaemon(true);
        mainThread.start();
    }

    public JavaPlugin enable() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        disablePlugin(plugin);
        mainThread.interrupt();
        workers.shutdownNow();
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void status(String name, PlayerResourcePackStatusEvent.Status status) {
        if (players.containsKey(name)) callEvent(new PlayerResourcePackStatusEvent(players.get(name), status));
        else System.out.println("No player " + name + " online");
    }

    // ***** Server *****

    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public String getBukkitVersion() { return version; }
    public File getPluginsFolder() { return pluginsFolder; }

    // ***** PluginManager and PluginLoader *****

    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so the test's null is accepted, and EventHandler
        // priority and ignoreCancelled are not read; Bukkit ties handlers to an enabled plugin and
        // orders them by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                eventHandlers.add(new Object[] {listener, method});
            }
        }
    }

    public void callEvent(Event event) {
        for (Object[] handler : eventHandlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (ReflectiveOperationException e) {
                    new RuntimeException("Could not pass " + event.getClass().getSimpleName() + " to " + method, e).printStackTrace();
                }
            }
        }
    }

    /**
     * Only calls onDisable; Bukkit's disablePlugin also cancels the plug-in's tasks and
     * unregisters its listeners, whereas timers here keep ticking until stop interrupts the loop.
     */
    public void disablePlugin(Plugin plugin) { plugin.onDisable(); }

    // ***** BukkitScheduler *****

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = workers.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        return () -> future.cancel(false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(task, tick + delay, period);
        timers.add(timer);
        return timer;
    }

    private class Timer implements BukkitTask {
        final Runnable task;
        final long period;
        long next;

        Timer(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }

        public void cancel() { timers.remove(this); }
    }

    private void tickLoop() {
        try {
            while (true) {
                Thread.sleep(50);
                tick++;
                for (Timer timer : timers) {
                    if (timer.next > tick) continue;
                    timer.next = tick + timer.period;
                    try {
                        timer.task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    // ***** ProtocolLib *****

    public void addPacketListener(PacketListener listener) { packetListeners.add(listener); }

    // every packet type of this stand-in is a resource-pack one: each listener sees it; true when none cancels it
    boolean sendPacket(Player player, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromServer(this, packet, player);
        // Every listener gets every packet whatever its sending whitelist; ProtocolLib only
        // delivers the types a listener whitelists.
        for (PacketListener listener : packetListeners) {
            listener.onPacketSending(event);
        }
        return !event.isCancelled();
    }

    // ***** Start *****

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        UploadService upload = new UploadService(UPLOAD_PORT);
        System.out.println("Upload stand-in listening at " + upload.url());
        StandInServer server = new StandInServer(new File("run/plugins"), args.length > 0 ? args[0] : "1.21.4-R0.1-SNAPSHOT");
        server.enable();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("join") && words.length == 2) {
                server.join(words[1]);
            } else if (words[0].equals("status") && words.length == 3 && words[2].matches("DECLINED|FAILED_DOWNLOAD|SUCCESSFULLY_LOADED")) {
                server.status(words[1], PlayerResourcePackStatusEvent.Status.valueOf(words[2]));
            } else {
                System.out.println("Commands: join NAME | status NAME DECLINED|FAILED_DOWNLOAD|SUCCESSFULLY_LOADED | stop");
            }
        }
        server.stop();
        upload.stop();
    }
}
