// Stand-in for the ERP that loads this extension: the host's database, here the entities of one
// JSON data file, a list for each entity class by its simple name. Saving writes the file back.
package rs.evvinor.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.Id;

public class PzEntityManager {
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").setPrettyPrinting().create();
    // The plain form of the queries the extension runs: SELECT x FROM Entity x [WHERE cond AND cond]
    private static final Pattern QUERY = Pattern.compile("SELECT (\\w+) FROM (\\w+) \\1(?: WHERE (.+))?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile(
            "\\w+\\.(\\w+) (?:(IS NOT NULL)|(IS NULL)|= '([^']*)'|= (\\S+))", Pattern.CASE_INSENSITIVE);

    private static File dataFile;
    private static Map<String, List<Object>> entities = new LinkedHashMap<>();

    public static void load(File file) throws IOException, ClassNotFoundException {
        Map<String, List<Object>> loaded = new LinkedHashMap<>();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                Class<?> type = Class.forName("rs.evvinor.db.entity." + e.getKey());
                List<Object> list = new ArrayList<>();
                for (JsonElement item : e.getValue().getAsJsonArray()) {
                    list.add(GSON.fromJson(item, type));
                }
                loaded.put(e.getKey(), list);
            }
        }
        dataFile = file;
        entities = loaded;
    }

    public static void save() throws IOException {
        try (Writer writer = Files.newBufferedWriter(dataFile.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(entities, writer);
        }
    }

    public static File getDataFile() {
        return dataFile;
    }

    /** The store is no JPA unit, so there is no EntityManager; the calls that take one ignore it. */
    public static EntityManager getEm() {
        return null;
    }

    public static void persist(Object entity) {
        entities.computeIfAbsent(entity.getClass().getSimpleName(), k -> new ArrayList<>()).add(entity);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String jpql) throws ReflectiveOperationException {
        Matcher q = QUERY.matcher(jpql.trim());
        if (!q.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + jpql);
        }
        List<T> result = new ArrayList<>();
        for (Object entity : entities.getOrDefault(q.group(2), new ArrayList<>())) {
            if (q.group(3) == null || matches(entity, q.group(3))) {
                result.add((T) entity);
            }
        }
        return result;
    }

    /** The entity whose @Id field prints as the key, or null. */
    public static <T> T find(Class<T> type, Object key) {
        if (key == null) {
            return null;
        }
        for (Object entity : entities.getOrDefault(type.getSimpleName(), new ArrayList<>())) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Id.class) && key.toString().equals(String.valueOf(value(f, entity)))) {
                        return type.cast(entity);
                    }
                }
            }
        }
        return null;
    }

    private static boolean matches(Object entity, String where) throws ReflectiveOperationException {
        for (String condition : where.split("(?i) AND ")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new IllegalArgumentException("Unsupported condition: " + condition);
            }
            Object value = value(field(entity.getClass(), c.group(1)), entity);
            boolean ok = c.group(2) != null ? value != null
                    : c.group(3) != null ? value == null
                    : String.valueOf(value).equals(c.group(4) != null ? c.group(4) : c.group(5));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getSimpleName() + "." + name);
    }

    private static Object value(Field f, Object entity) {
        try {
            f.setAccessible(true);
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
