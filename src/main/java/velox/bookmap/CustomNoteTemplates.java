/*
 * Keeps a static list of custom note templates, loaded as JSON from Custom_Notes_Templates.txt in
 * the working directory when the class is initialised. The file is rewritten in full after each
 * add or remove. A missing or empty file gives an empty list, and I/O errors surface as
 * RuntimeException.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import velox.config.beans.CustomNoteTemplate;

public class CustomNoteTemplates {

  private static final Gson gson = new Gson();
  private static List<CustomNoteTemplate> templates;
  private static final File templatesFile = new File("Custom_Notes_Templates.txt");
  private static final Path templatesPath = templatesFile.toPath();

  static {
    // templates is always null at this point, so the file is read once at class initialisation.
    if (templates == null) {
      loadTemplates();
    }
  }

  public static void addTemplate(CustomNoteTemplate template) {
    templates.add(template);
    saveTemplates(templates);
  }

  public static List<CustomNoteTemplate> getTemplates() {
    // Returns the live list; changes made through it reach the file only when the next add or
    // remove saves.
    return templates;
  }

  public static void removeTemplate(CustomNoteTemplate setting) {
    // Removal matches by equals, and the file is rewritten even when nothing was removed.
    templates.remove(setting);
    saveTemplates(templates);
  }

  private static void loadTemplates() {
    templates = new ArrayList<CustomNoteTemplate>();
    if (templatesFile.exists()) {
      try (BufferedReader is = Files.newBufferedReader(templatesPath, StandardCharsets.UTF_8)) {
        // Replaces the empty default list with the parsed one, if the file held any.
        List<CustomNoteTemplate> parsed = gson.fromJson(is, new TypeToken<ArrayList<CustomNoteTemplate>>(){}.getType());
        if (parsed != null) {
          templates = parsed;
        }
      } catch (IOException e) {
        /*
         * Should not happen because we check file existence before opening input stream
         */
        throw new RuntimeException("Should not happen", e);
      }
    }
  }

  private static void saveTemplates(List<CustomNoteTemplate> templates) {
    try (BufferedWriter writer = Files.newBufferedWriter(templatesPath, StandardCharsets.UTF_8)) {
      writer.write(gson.toJson(templates));
    } catch (IOException e) {
      throw new RuntimeException("Should not happen", e);
    }
  }
}
