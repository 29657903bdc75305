package ott.vlc;

import org.json.JSONObject;

/** The caption line of an event card: sport group and competition. */
public final class EventCaptionText {
    private EventCaptionText() {}

    /**
     * "Fútbol · LaLiga"; the competition alone when it already names the group, the group alone
     * when no competition is given.
     */
    public static String label(JSONObject event) {
        if (event == null) return "";
        String competition = EventTiming177.first(event, "competition");
        String group = GuideModel144.group(EventTiming177.first(event, "sport", "deporte"));
        if (competition.isEmpty()) return group;
        if (GuideModel144.clean(competition).contains(GuideModel144.clean(group))) return competition;
        return group + " \u00b7 " + competition;
    }
}
