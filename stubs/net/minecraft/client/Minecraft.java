// Stand-in for Minecraft's client: only what this mod calls.
// Plus the host's entry points (keys, mouse, frames, ticks).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final GameNarrator narrator = new GameNarrator();
    private final LanguageManager languageManager = new LanguageManager();
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;

    /** A fresh client; it becomes the instance that {@link #getInstance()} returns. */
    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: ClientTickEvent.Pre, the open screen's tick, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Draws the open screen at the mouse position; the frame keeps the drawn text. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (screen != null) screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        return graphics;
    }

    private int modifiers() {
        return (Screen.hasShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (Screen.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (Screen.hasAltDown() ? GLFW.GLFW_MOD_ALT : 0);
    }

    /** A key goes down: to the open screen, or with no screen to the key mappings. */
    public void keyPress(int keyCode) {
        window.setKeyDown(keyCode, true);
        InputConstants.Key key = InputConstants.getKey(keyCode, 0);
        if (screen != null) {
            screen.keyPressed(keyCode, 0, modifiers());
        } else {
            KeyMapping.click(key);
        }
    }

    public void keyRelease(int keyCode) {
        window.setKeyDown(keyCode, false);
        if (screen != null) screen.keyReleased(keyCode, 0, modifiers());
    }

    /** Presses and releases a key, e.g. {@code pressKey(GLFW.GLFW_KEY_O)}. */
    public void pressKey(int keyCode) {
        keyPress(keyCode);
        keyRelease(keyCode);
    }

    /** Types each character into the open screen. */
    public void typeText(String text) {
        for (char character : text.toCharArray()) if (screen != null) screen.charTyped(character, modifiers());
    }

    /** Moves the mouse (GUI pixels); with a button held, the open screen gets a drag. */
    public void mouseMove(double x, double y) {
        double dragX = x - mouseX;
        double dragY = y - mouseY;
        mouseX = x;
        mouseY = y;
        if (heldButton != -1 && screen != null) screen.mouseDragged(x, y, heldButton, dragX, dragY);
    }

    public void mousePress(double x, double y, int button) {
        mouseMove(x, y);
        heldButton = button;
        if (screen != null) screen.mouseClicked(x, y, button);
    }

    public void mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        heldButton = -1;
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    /** A left click (press and release) at a point of the open screen. */
    public void click(double x, double y) {
        mousePress(x, y, 0);
        mouseRelease(x, y, 0);
    }

    public void scroll(double x, double y, double amount) {
        mouseMove(x, y);
        if (screen != null) screen.mouseScrolled(x, y, 0.0, amount);
    }
}
