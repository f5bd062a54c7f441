// Stand-in for NeoForge's mod loader and the game's integrated server: the loading part (DESIGN.md steps 1 to 4).
package standin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.stream.Stream;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugins;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Loads the mod once per JVM, as the game process does: buses, @Mod constructors, subscribers, mod-bus setup events. */
public final class ModLoader {
    public static final String MOD_ID = "celestialskilltree";
    public static final String MOD_PACKAGE = "dev.dravitix.celestialskilltree";
    private static ModLoader loaded;

    static {
        // The event bus logs through Log4j's API; with no Log4j implementation here, its simple logger does.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    public final Dist dist;
    public final IEventBus modBus;
    public final ModContainer container;
    private final Set<ResourceKey<?>> filled = new HashSet<>();
    private boolean kubeJs;

    @SuppressWarnings("unchecked")
    private ModLoader(Dist dist) {
        this.dist = dist;
        Bootstrap.bootStrap();
        for (var field : Registries.class.getFields()) {
            if (field.getType() == ResourceKey.class) {
                try {
                    BuiltInRegistries.registry((ResourceKey<Registry<Object>>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // 1. The buses: the game bus is NeoForge.EVENT_BUS; the mod's bus takes only IModBusEvent types.
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        container = new ModContainer(MOD_ID, modBus);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = scan(loader);
        // 2. The @Mod classes for this side, the common one first, with the arguments their constructors ask for.
        ModLoadingContext.get().setActiveContainer(container);
        classes.stream().filter(c -> c.isAnnotationPresent(Mod.class))
                .filter(c -> c.getAnnotation(Mod.class).value().equals(MOD_ID) && onSide(c.getAnnotation(Mod.class).dist()))
                .sorted(Comparator.comparingInt(c -> -c.getAnnotation(Mod.class).dist().length))
                .forEach(this::construct);
        loadOtherMods();
        // 3. The @EventBusSubscriber classes: each @SubscribeEvent method on the bus its event type belongs to.
        classes.stream().filter(c -> c.isAnnotationPresent(EventBusSubscriber.class))
                .filter(c -> List.of("", MOD_ID).contains(c.getAnnotation(EventBusSubscriber.class).modid())
                        && onSide(c.getAnnotation(EventBusSubscriber.class).value()))
                .forEach(this::subscribe);
        // 4. The mod-bus setup events.
        fillRegistries();
        loadConfigs(ModConfig.Type.CLIENT);
        modBus.post(new RegisterPayloadHandlersEvent());
        EntityAttributeModificationEvent attributes = modBus.post(new EntityAttributeModificationEvent((type, attribute) ->
                DefaultAttributes.hasSupplier(type) && supplier(type).hasAttribute(attribute)));
        attributes.getAdded().forEach((type, added) -> {
            AttributeSupplier.Builder builder = DefaultAttributes.hasSupplier(type)
                    ? new AttributeSupplier.Builder(supplier(type)) : new AttributeSupplier.Builder();
            added.forEach(builder::add);
            DefaultAttributes.put(type, builder.build());
        });
        modBus.post(new RegisterCapabilitiesEvent());
        CreativeModeTabs.keys().forEach(tab -> modBus.post(new BuildCreativeModeTabContentsEvent(tab)));
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
        }
        modBus.post(new FMLLoadCompleteEvent());
    }

    /** The loaded mod, loading it first (with a client) when this JVM has not yet. */
    public static synchronized ModLoader get() {
        if (loaded == null) {
            loaded = new ModLoader(Dist.CLIENT);
        }
        // Mods that a test names in the mod list after the loading, and the registries they made, load now.
        loaded.loadOtherMods();
        loaded.fillRegistries();
        return loaded;
    }

    /** What the other mods in the mod list do while mods load: KubeJS loads the plugins named in kubejs.plugins.txt. */
    private void loadOtherMods() {
        if (!kubeJs && ModList.get().isLoaded("kubejs")) {
            kubeJs = true;
            KubeJSPlugins.load();
        }
    }

    /** Posts RegisterEvent for each registry not filled yet (Champions' too): its DeferredRegisters add their entries. */
    private void fillRegistries() {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().toList()) {
            if (filled.add(registry.key())) modBus.post(new RegisterEvent(registry));
        }
    }

    @SuppressWarnings("unchecked")
    private static AttributeSupplier supplier(EntityType<?> type) {
        return DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
    }

    private boolean onSide(Dist[] sides) {
        return Arrays.asList(sides).contains(dist);
    }

    /** Loads the configs of a type with their defaults (client ones at start, server ones when a server starts). */
    public void loadConfigs(ModConfig.Type type) {
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == type) {
                config.getSpec().load();
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    private void construct(Class<?> modClass) {
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
            if (type == IEventBus.class) return modBus;
            if (type == ModContainer.class) return container;
            if (type == Dist.class) return dist;
            throw new IllegalStateException(modClass + " asks for a " + type);
        }).toArray();
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class<Event>) type, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) return runtime;
        if (cause instanceof Error error) throw error;
        return new IllegalStateException(cause);
    }

    /** The mod's classes on the classpath (directories and jars), loaded without running their initialisers. */
    private static List<Class<?>> scan(ClassLoader loader) {
        String root = MOD_PACKAGE.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            for (URL url : Collections.list(loader.getResources(root))) {
                if (url.getProtocol().equals("jar")) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                        if (entry.getName().startsWith(root + "/")) names.add(entry.getName());
                    }
                } else {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.forEach(file -> names.add(root + "/" + dir.relativize(file).toString().replace('\\', '/')));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (!name.endsWith(".class") || name.endsWith("package-info.class")) continue;
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // Classes that need what isn't on this classpath (e.g. the mixin's annotations at run time) carry no subscribers.
            }
        }
        return classes;
    }
}
