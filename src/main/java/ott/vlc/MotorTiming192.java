/*
 * Estimates how long a sports listing lasts and how much it weighs, with a special case for
 * motor-racing practice sessions. Text is stripped of accents and lowercased before any matching.
 * An explicit durationMinutes wins first; otherwise a practice match gives 75 minutes and caps
 * importance at 45. Basketball then gets a fixed length, and every other case defers to
 * EventTiming177 and Featured148.
 */
package ott.vlc;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONObject;

public final class MotorTiming192 {
    /**
     * 75 minutes in milliseconds, which is 4,500,000.
     */
    static final long PRACTICE=75L*60_000L;
    static boolean practice(String event,String competition,String sportName){
        String text=clean(event)+" "+clean(competition), sport=clean(sportName);
        // Both tests must pass: the sport name or title must point to motor racing, and the event
        // plus competition text must name a practice or warm-up session. For example, "MotoGP FP1"
        // with sport "Motociclismo" matches.
        return ((sport.matches(".*(?:motor|motocicl|formula|automovil|racing).*")||text.matches(".*\\b(?:motogp|moto2|moto3|f1|formula 1|indycar|nascar|wec)\\b.*"))&&text.matches(".*\\b(?:practica(?:s)?|practice(?:s)?|entrenamiento(?:s)?|treino(?:s)?|libres?|free practice|fp[123]|fpl ?[123]|warm ?up)\\b.*"));
    }
    /**
     * NFD splits accented letters into a base letter plus marks, and the marks are then removed,
     * so "Práctica" becomes "practica". Hyphens and underscores become spaces, so "warm-up"
     * matches "warm up".
     */
    static String clean(String value){return Normalizer.normalize(value==null?"":value,Normalizer.Form.NFD).replaceAll("\\p{M}+","").toLowerCase(Locale.ROOT).replaceAll("[-_]+"," ");}
    public static long duration(JSONObject item){
        int explicit=item.optInt("durationMinutes",0);
        // A value from 1 to 1440 minutes (one day) is used as given; 0, negative or larger values
        // fall through to the heuristics.
        if(explicit>=1&&explicit<=1440)return explicit*60_000L;
        if(practice(item.optString("event"),item.optString("competition"),item.optString("sport")))return PRACTICE;
        String sport=clean(item.optString("sport",item.optString("deporte"))), competition=clean(item.optString("competition"));
        // The sport falls back to the "deporte" key. Basketball lasts 180 minutes for NBA or WNBA
        // competitions and 150 minutes otherwise.
        if(sport.contains("baloncesto")||sport.contains("basket"))return(competition.matches(".*\\b(?:nba|wnba)\\b.*")?180L:150L)*60_000L;
        return EventTiming177.durationLegacy192(item);
    }
    public static long window(String event,String sport){if(practice(event,"",sport))return PRACTICE;return Featured148.windowLegacy192(event,sport);}
    public static int importance(String event,String competition,String sport,int priority){int base=Featured148.importanceLegacy192(event,competition,sport,priority);if(practice(event,competition,sport))return Math.min(base,45);return base;}
    /**
     * The optional space in "formula ?1" accepts both "formula1" and "formula 1".
     */
    public static boolean f1(String event,String competition,String sport){String text=clean(event+" "+competition+" "+sport);return text.matches(".*\\b(?:f1|formula ?1|formula uno|formula one)\\b.*");}
}
