/*
 * Pure helpers for language codes and translation. normal folds every code except pt and en to es,
 * and label gives the display name. text translates Spanish strings line by line via line, which
 * tries an exact table entry first, then a fixed suffix rule for English, then a known prefix
 * whose remainder is looked up again.
 */
package ott.vlc;

import java.util.Map;

final class LanguageText {
  /**
   * Columns are Spanish, English, Portuguese; the first row whose Spanish prefix matches is used.
   */
  static final String[][] PREFIXES = {
    { "Actual: ", "Current: ", "Atual: " }, { "Reproductor guardado: ", "Player saved: ", "Reprodutor guardado: " },
    { "En vivo: ", "Live: ", "Em direto: " }, { "Motor: ", "Engine: ", "Motor: " },
    { "Resolución: ", "Resolution: ", "Resolução: " }, { "Estado: ", "Status: ", "Estado: " },
    { "Carga de búfer: ", "Buffering progress: ", "Progresso da memória intermédia: " },
    { "Búfer disponible: ", "Buffered: ", "Em memória intermédia: " },
    { "Cargando canal · ", "Loading channel · ", "A carregar canal · " },
    { "Margen horizontal: ", "Horizontal margin: ", "Margem horizontal: " },
    { "Margen vertical: ", "Vertical margin: ", "Margem vertical: " },
    { "Tamaño del texto: ", "Text size: ", "Tamanho do texto: " },
    { "Favorito en posición ", "Favourite in position ", "Favorito na posição " },
    { "Versión actual:", "Current version:", "Versão atual:" },
    { "Ahora: ", "Now: ", "Agora: " }, { "Después: ", "Next: ", "A seguir: " }
  };

  static String normal(String value) {
    return "pt".equals(value) || "en".equals(value) ? value : "es";
  }

  static String label(String value) {
    return "pt".equals(value) ? "Português" : "en".equals(value) ? "English" : "Castellano";
  }

  /**
   * Translates each line of the text; lines without a known translation
   * remain unchanged.
   */
  public static CharSequence text(CharSequence value,
      String code, java.util.Map<String, String[]> words) {
    if (value == null || "es".equals(code)) return value;
    String text = value.toString();
    if (text.indexOf('\n') >= 0) {
      // Limit -1 keeps trailing empty lines, so a text ending in a newline still ends in one after
      // rejoining.
      String[] lines = text.split("\\n", -1);
      boolean changed = false;
      for (int i = 0; i < lines.length; i++) {
        String translated = line(lines[i], code, words);
        if (translated != null) {
          lines[i] = translated;
          changed = true;
        }
      }
      // When no line was translated, the original object is returned with any spans it carries; a
      // translated result is a plain String.
      if (!changed) return value;
      StringBuilder joined = new StringBuilder();
      for (int i = 0; i < lines.length; i++) {
        if (i > 0) joined.append('\n');
        joined.append(lines[i]);
      }
      return joined.toString();
    }
    String translated = line(text, code, words);
    return translated == null ? value : translated;
  }

  static String line(String text, String code,
      java.util.Map<String, String[]> words) {
    String[] exact = words.get(text);
    // 0 = English, 1 = Portuguese.
    int language = "en".equals(code) ? 0 : 1;
    if (exact != null) return exact[language];
    if (language == 0 && text.endsWith(" · VLC integrado"))
      return text.substring(0, text.length() - " · VLC integrado".length()) + " · Built-in VLC";
    // For example, in en "Margen horizontal: 5% por lado" becomes "Horizontal margin: 5% per side"
    // when the table has no entry for that suffix.
    for (String[] prefix : PREFIXES) if (text.startsWith(prefix[0])) {
      String suffix = text.substring(prefix[0].length());
      if (language == 0 && prefix[0].startsWith("Margen"))
        suffix = suffix.replace(" por lado", " per side");
      String[] mapped = words.get(suffix);
      return prefix[language + 1] + (mapped == null ? suffix : mapped[language]);
    }
    // null means no rule matched, and text then keeps the input unchanged.
    return null;
  }
}
