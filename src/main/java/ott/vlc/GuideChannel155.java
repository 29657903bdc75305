/*
 * Turns the broadcaster text from a guide into a user message in Portuguese, English or Spanish.
 * Blank and placeholder values count as no channel named.
 */
package ott.vlc;

public final class GuideChannel155 {
    public static String announced(String source) {
        String value = source == null ? "" : source.trim();
        String key = GuideModel144.clean(value);
        // The placeholder test uses the GuideModel144.clean key, but a real channel is returned as
        // the trimmed original text, not the key.
        return value.isEmpty() || key.equals("-") || key.equals("por confirmar") || key.equals("sin canal") || key.equals("tbc") || key.equals("n/a") ? "" : value;
    }

    public static String message(String source, boolean listLoaded, String language) {
        String channel = announced(source);
        // Any language other than exactly "pt" or "en", including null, gets the Spanish text. The
        // three cases are no channel, list still loading, and no match found.
        boolean pt = "pt".equals(language), en = "en".equals(language);
        if (channel.isEmpty()) return pt ? "A guia não indica o canal que transmite este evento."
            : en ? "The guide does not name a broadcaster for this event."
            : "La guía no indica qué canal emite este evento.";
        if (!listLoaded) return pt ? "Emissão anunciada em: " + channel + "\n\nA lista de canais ainda está a carregar. Aguarde e tente novamente."
            : en ? "Announced on: " + channel + "\n\nYour channel list is still loading. Please wait and try again."
            : "Emisión anunciada en: " + channel + "\n\nTu lista de canales todavía se está cargando. Espera y vuelve a intentarlo.";
        return pt ? "Emissão anunciada em: " + channel + "\n\nNão disponível na sua lista de canais. Não foi encontrada uma opção correspondente nas suas pastas visíveis."
            : en ? "Announced on: " + channel + "\n\nNot available in your channel list. No matching option was found in your visible folders."
            : "Emisión anunciada en: " + channel + "\n\nNo disponible en tu lista de canales. No se ha encontrado una opción correspondiente en tus carpetas visibles.";
    }
}
