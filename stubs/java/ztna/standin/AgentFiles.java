/*
 * Part of the stand-ins, in this project's stubs/, for the native libraries libcsc_zta_api.so and
 * libcsc_zta_agent.so: the agent's files under the program data folder (ZtnaFiles' dirs).
 *   enrollment_choices/*.json           what the service offers: an EnrollmentChoice plus ztna_config
 *   enrollments/<id>.json               one Enrollment as StatusNotification carries it, plus
 *                                       "enrollment_choice_id", the choice it was made from
 *   enrollments/cached_configs/<id>.json  {"ztnaConfig": ...} as ConfigurationFragment reads it
 */
package ztna.standin;

import com.cisco.secureclient.zta.api.Enrollment;
import com.cisco.secureclient.zta.api.EnrollmentChoice;
import com.cisco.secureclient.zta.ui.configuration.Configuration;
import com.cisco.secureclient.zta.ui.configuration.ZtnaConfig;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class AgentFiles {
    /** The app's JSON convention: snake_case names, enums by their @SerializedName. */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();
    private static final Gson FILE_GSON = GSON.newBuilder().setPrettyPrinting().create();

    /** An offered choice and the rules a config sync of an enrollment made from it delivers. */
    static final class Choice {
        EnrollmentChoice choice;
        JsonElement ztnaConfig;
    }

    /** An enrollment file: the Enrollment and the id of the choice it was made from. */
    static final class Record {
        Enrollment enrollment;
        String choiceId;
    }

    private final Agent mAgent;
    private final File mRoot;

    AgentFiles(Agent agent, File root) {
        mAgent = agent;
        mRoot = root;
    }

    List<Choice> choices() {
        List<Choice> list = new ArrayList<>();
        for (File file : jsonFiles(dir("enrollment_choices"))) {
            JsonObject json = readObject(file);
            if (json == null) {
                continue;
            }
            Choice c = new Choice();
            c.choice = GSON.fromJson(json, EnrollmentChoice.class);
            if (c.choice.getId() == null || c.choice.getId().isEmpty()) {
                c.choice.setId(baseName(file));
            }
            c.ztnaConfig = json.has("ztna_config") ? json.get("ztna_config") : new JsonObject();
            list.add(c);
        }
        return list;
    }

    Choice choice(String id) {
        for (Choice c : choices()) {
            if (c.choice.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    List<Record> enrollments() {
        List<Record> list = new ArrayList<>();
        for (File file : jsonFiles(dir("enrollments"))) {
            JsonObject json = readObject(file);
            if (json == null) {
                continue;
            }
            Record r = new Record();
            r.enrollment = GSON.fromJson(json, Enrollment.class);
            if (r.enrollment.getId() == null || r.enrollment.getId().isEmpty()) {
                r.enrollment.setId(baseName(file));
            }
            JsonElement choiceId = json.get("enrollment_choice_id");
            r.choiceId = choiceId != null && choiceId.isJsonPrimitive() ? choiceId.getAsString() : "";
            list.add(r);
        }
        return list;
    }

    Record enrollment(String id) {
        for (Record r : enrollments()) {
            if (r.enrollment.getId().equals(id)) {
                return r;
            }
        }
        return null;
    }

    void writeEnrollment(Record r) throws IOException {
        JsonObject json = FILE_GSON.toJsonTree(r.enrollment).getAsJsonObject();
        json.addProperty("enrollment_choice_id", r.choiceId);
        write(new File(dir("enrollments"), r.enrollment.getId() + ".json"), FILE_GSON.toJson(json));
    }

    void writeCachedConfig(String id, JsonElement ztnaConfig) throws IOException {
        JsonObject json = new JsonObject();
        json.add("ztnaConfig", ztnaConfig);
        write(new File(dir("enrollments/cached_configs"), id + ".json"), FILE_GSON.toJson(json));
    }

    /** The rules the enrollment's last config sync delivered (empty when there are none). */
    ZtnaConfig cachedConfig(String id) {
        File file = new File(dir("enrollments/cached_configs"), id + ".json");
        JsonObject json = file.isFile() ? readObject(file) : null;
        Configuration config = json == null ? null : GSON.fromJson(json, Configuration.class);
        return config == null || config.getZtnaConfig() == null ? new ZtnaConfig() : config.getZtnaConfig();
    }

    void deleteEnrollment(String id) {
        new File(dir("enrollments"), id + ".json").delete();
        new File(dir("enrollments/cached_configs"), id + ".json").delete();
    }

    private File dir(String name) {
        return new File(mRoot, name);
    }

    private static List<File> jsonFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        List<File> list = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                list.add(file);
            }
        }
        return list;
    }

    private JsonObject readObject(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return GSON.fromJson(text, JsonObject.class);
        } catch (IOException | JsonParseException | ClassCastException e) {
            mAgent.warn("skipping unreadable " + file + ": " + e);
            return null;
        }
    }

    private static void write(File file, String text) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String baseName(File file) {
        String name = file.getName();
        return name.substring(0, name.length() - ".json".length());
    }
}
