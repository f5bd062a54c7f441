// Stand-in for NeoForge's mod loader and the game's integrated server: the start (the README's start command runs this).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.client.gui.screens.Screen;

/**
 * Starts the mod on an integrated server (seed: first argument, else 1) with one operator player, Dev, on a client;
 * runs each line of standard input as Dev's command (one a tick, 20 ticks a second; "/reload [pack folder...]" reloads
 * the data packs, these on top); prints what reaches Dev's screen
 * or the console, and the text of each screen that opens; stops the server at the end of input.
 */
public final class Example {
    private static final String END = "\u0000end";

    private Example() {
    }

    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 1L;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException e) {
                System.err.println("stdin: " + e.getMessage());
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);

        Host host = Host.start(seed, "Dev");
        host.out = System.out::println;
        host.console().forEach(System.out::println);
        host.shown().forEach(System.out::println);
        System.out.println("Started: seed " + seed + ", Dev is an operator. Type commands, e.g. /celestialskilltree validate");
        reader.start();
        Screen shownScreen = null;
        long next = System.nanoTime();
        int ticksLeft = -1;
        while (ticksLeft != 0) {
            String line = ticksLeft < 0 ? lines.poll() : null;
            if (END.equals(line)) {
                ticksLeft = 20;
            } else if (line != null && line.strip().matches("/reload(\\s.*)?")) {
                // The game's /reload, with the folders of extra data packs (each holding data/) named after it.
                System.out.println("> " + line.strip());
                host.reload(java.util.Arrays.stream(line.strip().substring(7).trim().split("\\s+"))
                        .filter(pack -> !pack.isEmpty()).map(java.nio.file.Path::of).toArray(java.nio.file.Path[]::new));
            } else if (line != null && !line.isBlank()) {
                System.out.println("> " + line.strip());
                host.command(line.strip());
            }
            host.tick();
            if (ticksLeft > 0) ticksLeft--;
            Screen screen = host.minecraft.screen;
            if (screen != shownScreen && screen != null) {
                System.out.println("[screen " + screen.getClass().getSimpleName() + "]");
                host.minecraft.render().drawnText().forEach(text -> System.out.println("  | " + text));
            }
            shownScreen = screen;
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        host.stop();
        System.out.println("Stopped.");
    }
}
