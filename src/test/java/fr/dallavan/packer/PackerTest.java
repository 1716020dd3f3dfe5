/*
 * Drives the plug-in end to end under JUnit: each test writes config.yml into a fresh plugins
 * folder, starts a StandInServer that enables the plug-in, joins a player and checks the
 * resource-pack packets that player keeps. Source packs come from a JDK HttpServer on loopback
 * that answers from served and counts requests in hits. receivedPack checks each merged pack's
 * link and SHA-1 against UploadService and then unzips it. Packets may arrive after the triggering
 * call returns, so tests poll through await instead of reading the list at once.
 */
package fr.dallavan.packer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent.Status;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.sun.net.httpserver.HttpServer;

import fr.dallavan.packer.api.PackerAPI;
import fr.dallavan.packer.events.ResourcePackProposedEvent;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.UploadService;

// Each test runs Packer in the stand-in server, with the upload stand-in and a loopback server of test packs.
class PackerTest {
    /**
     * Version string reported by getBukkitVersion; the 1.18.2 test shows that a lower version
     * changes the packet type the plug-in listens to.
     */
    static final String NEW = "1.21.4-R0.1-SNAPSHOT";

    /**
     * JUnit makes a new temporary folder for each test, and it serves as the plugins folder, so
     * the plug-in's data lives under plugins/Packer.
     */
    @TempDir
    Path plugins;
    /**
     * Stays null until a test starts a server, and a test that stops its own server sets it back
     * to null so stop() does not disable the plug-in twice.
     */
    StandInServer server;
    UploadService upload;
    HttpServer packs;
    /**
     * Pack bodies keyed by name without the leading slash; the handler reads them on the HTTP
     * server's threads, hence the concurrent maps.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Request count per name, 404s included, so missing.zip reaches 2 after one retry.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @BeforeEach
    void servers() throws IOException {
        upload = new UploadService(0);
        // Port 0 binds a free ephemeral port; pack() reads the real one back from getAddress().
        packs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        packs.createContext("/", exchange -> {
            // "/a.zip" becomes "a.zip"; the count is taken before the lookup so unknown names are
            // counted too.
            String name = exchange.getRequestURI().getPath().substring(1);
            hits.merge(name, 1, Integer::sum);
            byte[] body = served.get(name);
            // Length -1 sends a 404 with no body, and a 200 carries the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        packs.start();
    }

    @AfterEach
    void stop() {
        // Null when the test failed before start() or already stopped its server.
        if (server != null) server.stop();
        upload.stop();
        packs.stop(0);
    }

    @Test
    void enableKicksOnlinePlayersAndPreparesTheDataFolder() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logs.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // JavaPlugin gets its logger through Logger.getLogger with the plug-in's name, which
        // returns this same named instance, so the handler sees the plug-in's messages.
        Logger logger = Logger.getLogger("Packer");
        logger.addHandler(handler);
        // A leftover subfolder lets the test show that enabling leaves Packer/pack empty.
        Files.createDirectories(plugins.resolve("Packer/pack/old"));
        server = new StandInServer(plugins.toFile(), NEW);
        // Joined before enable, so this player is already online when onEnable runs.
        StandInPlayer early = server.join("Early");

        server.enable();
        assertEquals("Please log in again", early.kickMessage);
        // StandInPlayer.kickPlayer removes the player from the map, so an empty map shows the kick
        // happened.
        assertTrue(server.players.isEmpty());
        assertTrue(Files.isRegularFile(plugins.resolve("Packer/config.yml")));
        try (var files = Files.list(plugins.resolve("Packer/pack"))) {
            assertEquals(0, files.count());
        }
        // Stopped here rather than in stop() so the disable message is logged while the handler is
        // still attached.
        server.stop();
        server = null;
        logger.removeHandler(handler);
        assertTrue(logs.contains("Started successfully !"));
        assertTrue(logs.contains("Packer Plugin it's stop successfully !"));
    }

    @Test
    void joiningPlayerReceivesTheUploadedMergeOfTheConfiguredPacks() throws Exception {
        // a.zip brings its own pack.mcmeta, yet the merged pack must hold the bundled
        // /pack.mcmeta, so the source pack's copy is not the one that ends up in the merge.
        served.put("a.zip", zip("assets/a.txt", "A", "pack.mcmeta", "theirs"));
        served.put("b.zip", zip("assets/b.txt", "B"));
        StandInPlayer alice = start(NEW, pack("a.zip"), pack("b.zip"));

        Map<String, String> files = receivedPack(alice, 1);
        assertEquals("A", files.get("assets/a.txt"));
        assertEquals("B", files.get("assets/b.txt"));
        assertEquals(new String(getClass().getResourceAsStream("/pack.mcmeta").readAllBytes(), StandardCharsets.UTF_8), files.get("pack.mcmeta"));
        assertTrue(files.containsKey("pack.png"));
        // Only the one listener is registered, and on NEW it whitelists ADD_RESOURCE_PACK alone.
        assertEquals(Set.of(PacketType.Play.Server.ADD_RESOURCE_PACK), server.packetListeners.get(0).getSendingWhitelist().getTypes());
        // String 2 is the prompt, which only the four-argument setResourcePack fills.
        assertEquals("§cMandatory resource pack !", alice.received.get(0).getStrings().read(2));
    }

    @Test
    void offeredPackIsCancelledAndTheMergedPackSentInstead() throws Exception {
        StandInPlayer alice = start(NEW);
        List<String> proposed = new CopyOnWriteArrayList<>();
        // The anonymous class is not public, so StandInServer's setAccessible call is what lets
        // its handler be invoked; the null plugin is ignored.
        server.registerEvents(new Listener() {
            @EventHandler
            public void onProposed(ResourcePackProposedEvent e) { proposed.add(e.getUrl()); }
        }, null);
        PackerAPI.loadResourcePack(new ByteArrayInputStream(zip("assets/c.txt", "C")), "c");
        receivedPack(alice, 1);
        String merged = alice.received.get(0).getStrings().read(0);

        // Offering a pack that nobody serves: the event still records its URL, the packet is
        // cancelled, and the second packet received carries the merged link.
        alice.setResourcePack(pack("other.zip"));
        assertTrue(proposed.contains(pack("other.zip")));
        assertEquals(2, alice.received.size());
        assertEquals(merged, alice.received.get(1).getStrings().read(0));
    }

    @Test
    void apiLoadsPacksFromALinkAndFromAStream() throws Exception {
        served.put("d.zip", zip("assets/d.txt", "D"));
        StandInPlayer alice = start(NEW);

        // Each load leads to a new packet, so the stream load below waits for the second one.
        PackerAPI.loadResourcePack(pack("d.zip"));
        assertEquals("D", receivedPack(alice, 1).get("assets/d.txt"));
        PackerAPI.loadResourcePack(new ByteArrayInputStream(zip("assets/e.txt", "E")), "e");
        assertEquals("E", receivedPack(alice, 2).get("assets/e.txt"));
    }

    @Test
    void failedDownloadResendsTheMergedPackAndDeclinedDoesNot() throws Exception {
        StandInPlayer alice = start(NEW);
        PackerAPI.loadResourcePack(new ByteArrayInputStream(zip("assets/f.txt", "F")), "f");
        receivedPack(alice, 1);

        // status calls handlers on this thread, so the counts can be checked at once without
        // await.
        server.status("Alice", Status.DECLINED);
        assertEquals(1, alice.received.size());
        server.status("Alice", Status.FAILED_DOWNLOAD);
        assertEquals(2, alice.received.size());
        assertEquals(alice.received.get(0).getStrings().read(0), alice.received.get(1).getStrings().read(0));
    }

    @Test
    void serverBelow119ListensToResourcePackSendAndSendsWithoutPrompt() throws Exception {
        StandInPlayer alice = start("1.18.2-R0.1-SNAPSHOT");
        assertEquals(Set.of(PacketType.Play.Server.RESOURCE_PACK_SEND), server.packetListeners.get(0).getSendingWhitelist().getTypes());

        PackerAPI.loadResourcePack(new ByteArrayInputStream(zip("assets/g.txt", "G")), "g");
        assertEquals("G", receivedPack(alice, 1).get("assets/g.txt"));
        // A null prompt means one of the shorter setResourcePack overloads was used.
        assertEquals(null, alice.received.get(0).getStrings().read(2));
    }

    @Test
    void missingPackIsRetriedOnceAndEntriesClimbingOutAreSkipped() throws Exception {
        // "../evil.txt" would resolve outside any folder it is extracted into.
        served.put("slip.zip", zip("../evil.txt", "X", "assets/good.txt", "G"));
        StandInPlayer alice = start(NEW, pack("missing.zip"), pack("slip.zip"));

        Map<String, String> files = receivedPack(alice, 1);
        assertEquals("G", files.get("assets/good.txt"));
        assertFalse(files.containsKey("evil.txt") || files.containsKey("../evil.txt"));
        // Checked on disk as well, over the whole plugins folder.
        try (var walk = Files.walk(plugins)) {
            assertTrue(walk.noneMatch(p -> p.endsWith("evil.txt")));
        }
        // The 404 link is requested twice, once plus one retry, and the merge is still built from
        // slip.zip.
        assertEquals(2, hits.get("missing.zip"));
    }

    // ***** helpers *****

    StandInPlayer start(String version, String... addResources) throws Exception {
        // Written before enable: saveDefaultConfig copies the bundled file only when none exists,
        // and getConfig lays this one over the defaults. With no links the line reads
        // "add-resources: []".
        Files.createDirectories(plugins.resolve("Packer"));
        Files.writeString(plugins.resolve("Packer/config.yml"),
                "upload-url: " + upload.url() + "\nadd-resources: [" + String.join(", ", addResources) + "]\n");
        server = new StandInServer(plugins.toFile(), version);
        server.enable();
        return server.join("Alice");
    }

    String pack(String name) {
        return "http://127.0.0.1:" + packs.getAddress().getPort() + "/" + name;
    }

    // waits for the player's n-th pack, checks its link and SHA-1 against the upload stand-in, and returns its files
    Map<String, String> receivedPack(StandInPlayer player, int n) throws Exception {
        // n counts from 1, so waiting for size >= n keeps earlier packets from satisfying the
        // wait.
        await(() -> player.received.size() >= n);
        PacketContainer packet = player.received.get(n - 1);
        String link = packet.getStrings().read(0);
        assertTrue(link.startsWith(upload.url() + "get/"), link);
        byte[] zip = new URL(link).openStream().readAllBytes();
        // StandInPlayer writes the hash with HexFormat, which is lowercase, so the recomputed
        // digest must match character for character.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)), packet.getStrings().read(1));
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Everything is read as UTF-8 text; binary entries such as pack.png are only
                // checked for presence.
                files.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /**
     * Takes name and content pairs; an odd count throws on the missing content.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block closes the stream, because closing writes the zip's
        // central directory.
        return bytes.toByteArray();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms for up to 30 seconds; a condition already true returns without
        // sleeping.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
