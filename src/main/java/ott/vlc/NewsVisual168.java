/*
 * Builds the Spanish "recently added" screen for a News112.Page: a styled header with four tab
 * buttons, then a hero banner, a horizontal card rail and optional pagination for movies or
 * series. All drawing goes through a State object kept in the page body's tag, so its scale, last
 * entry list and body size survive between calls. Callers use prepare for the header only, loading
 * for a spinner, and cards to paint a list; a layout listener then repaints that same list when
 * the body's size changes.
 */
package ott.vlc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class NewsVisual168 {
    static final int BG = 0xFF0B0D0E;
    static final int WHITE = 0xFFF4F2ED;
    static final int GOLD = 0xFFE7BD69;

    /**
     * Per-page rendering state; sizes are written in units of a 1920-pixel-wide design and
     * converted with px.
     */
    static final class State {
        /**
         * entries holds the last painted list; it is set back to null while loading so resize
         * repaints stop.
         */
        final News112.Page page; NewsLayout168 sizes; ArrayList<JSONObject> entries;
        /**
         * width and height record the body size used by the last paint; pending and rendering are
         * guards against stacked or re-entrant repaints.
         */
        int width,height; float scale; boolean pending, rendering;
        /**
         * Scale is screen width over 1920, floored at 0.25; a 960-pixel-wide screen gives 0.5. The
         * listener posts at most one repaint at a time, skips zero sizes and sizes equal to the
         * last paint, and repaints only if the page is still current when the post runs.
         */
        State(News112.Page page){this.page=page;scale=Math.max(.25f,page.activity.getResources().getDisplayMetrics().widthPixels/1920f);
            page.body.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){public void onLayoutChange(View v,int l,int t,int r,int b,int ol,int ot,int orr,int ob){if(entries==null||pending||rendering)return;int nw=r-l,nh=b-t;if(nw<=0||nh<=0||(nw==width&&nh==height))return;pending=true;page.body.post(new Runnable(){public void run(){pending=false;if(page.current()&&entries!=null)paint(entries);}});}});}
        /**
         * Rounds a design size to pixels and never returns less than 1; at scale 0.5, px(56) is 28
         * and px(1) is 1.
         */
        int px(float v){return Math.max(1,Math.round(v*scale));}
        LinearLayout vertical(){LinearLayout l=new LinearLayout(page.activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
        LinearLayout horizontal(){LinearLayout l=new LinearLayout(page.activity);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
        TextView text(String s,float sp,int c){TextView v=new TextView(page.activity);v.setText(s);v.setTextColor(c);v.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(sp));v.setIncludeFontPadding(false);return v;}
        /**
         * Scale is worked out again here because paint calls header first, so a rotation or
         * display change is picked up before any px call. The 56 side padding on each side is why
         * rail uses widthPixels minus px(112) as a fallback width.
         */
        void header(){scale=Math.max(.25f,page.activity.getResources().getDisplayMetrics().widthPixels/1920f);page.root.setBackgroundColor(BG);page.root.setPadding(px(56),px(6),px(56),px(40));
            // The title span limits match the fixed text: characters 0 to 9 are "NOVEDADES", index
            // 9 is the newline, and the subtitle starts at 10.
            View first=page.root.getChildAt(0); if(first instanceof TextView){SpannableString s=new SpannableString("NOVEDADES\nLo último que hemos añadido para ti");s.setSpan(new AbsoluteSizeSpan(px(35)),0,9,0);s.setSpan(new AbsoluteSizeSpan(px(19)),10,s.length(),0);TextView t=(TextView)first;t.setText(s);t.setTextColor(WHITE);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setIncludeFontPadding(false);t.setLayoutParams(new LinearLayout.LayoutParams(-1,px(72)));}
            // The tab whose index matches the page kind is marked active: 1 for "series",
            // otherwise 0. labels and weights are read by bar index, so the bar's first four
            // children must be movies, series, refresh and back in that order.
            ViewGroup bar=(ViewGroup)page.root.getChildAt(1); int active="series".equals(page.kind)?1:0; String[] labels={"Películas recién añadidas","Series recién añadidas","↻  Actualizar","‹  Volver"}; float[] weights={3.4f,3.4f,1.8f,1.6f};
            // At most four children are styled, so a shorter bar is not indexed past its end.
            // Pressed text is always dark for contrast on the gold pressed background, and the
            // last button gets no right margin.
            for(int i=0;i<Math.min(4,bar.getChildCount());i++){View b=bar.getChildAt(i);boolean a=i==active;b.setSelected(a);b.setBackground(style(a));b.setPadding(px(10),0,px(10),0);if(b instanceof TextView){TextView t=(TextView)b;t.setText(labels[i]);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(25));t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_pressed},new int[0]},new int[]{0xFF0B0D0E,a?0xFF0B0D0E:WHITE}));t.setSingleLine(true);t.setEllipsize(TextUtils.TruncateAt.END);} if(b instanceof Button){Button btn=(Button)b;btn.setAllCaps(false);btn.setMinHeight(0);btn.setMinimumHeight(0);} if(b instanceof TextView)NewsButtonFocus181.apply((TextView)b,a); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,px(54),weights[i]);p.rightMargin=(i==3)?0:px(12);b.setLayoutParams(p);}
            ((ViewGroup)page.root.getChildAt(1)).setPadding(0,0,0,px(8));page.status.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(18));page.status.setTextColor(0xFFB8B9BD);page.status.setPadding(0,px(4),0,px(4));page.status.setSingleLine(true);page.status.setEllipsize(TextUtils.TruncateAt.END);page.status.setLayoutParams(new LinearLayout.LayoutParams(-1,px(30)));
        }
        /**
         * Does nothing while a paint is running or when the page is not current. The focus path
         * and the focused view's tag are taken before removeAllViews, so focus can be placed back
         * on the rebuilt views.
         */
        void paint(ArrayList<JSONObject> list){if(rendering||!page.current())return;rendering=true;try{Object focusPath=NewsFocus138.capture(page);View old=page.body.findFocus();Object keepTag=old==null?null:old.getTag();header();entries=list;
            // The value passed to NewsLayout168 is the body height in design units: 540 pixels at
            // scale 0.5 gives 1080. Before layout, when the height is 0, it falls back to screen
            // height in design units minus 260, but at least 500. pageIndex is replaced by the
            // page NewsItems168 settled on.
            width=page.body.getWidth();height=page.body.getHeight();int wide=height>0?Math.round(height/scale):Math.max(500,Math.round(page.activity.getResources().getDisplayMetrics().heightPixels/scale)-260);sizes=new NewsLayout168(wide);NewsItems168 data=new NewsItems168(list,page.kind,page.pageIndex);page.pageIndex=data.page;page.body.removeAllViews();
            ScrollView scroll=new ScrollView(page.activity);scroll.setFillViewport(true);scroll.setFocusable(false);scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);scroll.setVerticalScrollBarEnabled(false);scroll.setClipToPadding(false);LinearLayout stack=vertical();scroll.addView(stack,new FrameLayout.LayoutParams(-1,-2));page.body.addView(scroll,new LinearLayout.LayoutParams(-1,-1));
            // The rail is filled from data.visible(). Pagination is added only when there is a
            // previous or a next page.
            hero(stack,data.hero(),data.kind);heading(stack,"series".equals(data.kind)?"Series recién añadidas":"Películas recién añadidas");rail(stack,data.visible(),sizes.primary,false,data.kind);if(data.previous()||data.next())pagination(stack,data);
            // The count shown is the size of the whole primary list, not just the visible page.
            page.status.setText(data.primary.size()+("series".equals(data.kind)?" series":" películas")+" disponibles en tus carpetas visibles");
            // Only the hero play and info buttons carry String tags (cards are tagged with their
            // JSONObject). After the general focus restore, a previously focused hero button is
            // looked up by its tag and focused again.
            NewsFocus138.restore(page,focusPath); if(keepTag instanceof String){View keep=page.body.findViewWithTag(keepTag);if(keep!=null&&keep.isFocusable())keep.requestFocus();}
        }finally{rendering=false;}}
        void heading(LinearLayout root,String s){TextView t=text(s,27,WHITE);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setGravity(Gravity.CENTER_VERTICAL);root.addView(t,new LinearLayout.LayoutParams(-1,px(44)));}
        /**
         * The band height comes from sizes.hero. With no hero item, only a centred empty message
         * is shown and no buttons are made.
         */
        void hero(LinearLayout root,final JSONObject item,String kind){FrameLayout band=new FrameLayout(page.activity);band.setBackgroundColor(0xFF171B20);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,px(sizes.hero));bp.bottomMargin=px(4);root.addView(band,bp);if(item==null){TextView empty=text("series".equals(kind)?"No hay series recién añadidas en este apartado.":"No hay películas recién añadidas en este apartado.",30,WHITE);empty.setGravity(Gravity.CENTER);band.addView(empty,new FrameLayout.LayoutParams(-1,-1));return;}
            // The image starts 440 design units from the left, leaving the left part of the band
            // for the text column.
            CinemaArt174 image=new CinemaArt174(page.activity,true);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(-1,-1);ip.leftMargin=px(440);band.addView(image,ip);load(item,image);
            // The left-to-right gradient fades from opaque background to fully clear, keeping the
            // text readable over the image; a second gradient blends the band's bottom 40 units
            // into the page.
            View dim=new View(page.activity);dim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF0B0D0E,0xF20B0D0E,0x990B0D0E,0x100B0D0E,0x0B0D0E}));band.addView(dim,new FrameLayout.LayoutParams(-1,-1));
            View fade=new View(page.activity);fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x0B0D0E,0xFF0B0D0E}));band.addView(fade,new FrameLayout.LayoutParams(-1,px(40),Gravity.BOTTOM));
            LinearLayout copy=vertical();copy.setGravity(Gravity.CENTER_VERTICAL);FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(px(1040),-1);cp.leftMargin=px(18);band.addView(copy,cp);copy.addView(text("series".equals(kind)?"NOVEDAD EN SERIES":"PELÍCULA RECIÉN AÑADIDA",18,GOLD));
            // Bands shorter than 260 design units use the smaller 35 title size.
            TextView title=text(item.optString("title","Contenido"),sizes.hero<260?35:43,WHITE);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);title.setMaxLines(1);title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(title);
            String episode=item.optString("episodeNote");TextView meta=text("series".equals(kind)?(episode.isEmpty()?"Serie · Disponible en tu catálogo":"Serie · "+episode):"Película · Disponible en tu catálogo",20,0xFFDEDEDE);meta.setSingleLine(true);meta.setEllipsize(TextUtils.TruncateAt.END);meta.setPadding(0,px(6),0,px(6));copy.addView(meta);
            // The description line is only added when the band is at least 240 tall and the item
            // has text.
            String body=description(item);if(sizes.hero>=240&&!body.isEmpty()){TextView desc=text(body,20,WHITE);desc.setSingleLine(true);desc.setEllipsize(TextUtils.TruncateAt.END);copy.addView(desc,new LinearLayout.LayoutParams(px(970),-2));}
            // The tag uses the item's id, or its title when id is missing, so paint can find this
            // button again after a rebuild.
            LinearLayout actions=horizontal();actions.setPadding(0,px(10),0,0);copy.addView(actions);Button play=button("series".equals(kind)?"▶  Ver serie":"▶  Ver película",true);play.setTag("news168:play:"+item.optString("id",item.optString("title")));actions.addView(play,new LinearLayout.LayoutParams(px(280),px(48)));play.setOnClickListener(new View.OnClickListener(){public void onClick(View v){page.resolve(item);}});
            Button info=button("ⓘ  Más información",false);info.setTag("news168:info:"+item.optString("id",item.optString("title")));LinearLayout.LayoutParams ip2=new LinearLayout.LayoutParams(px(310),px(48));ip2.leftMargin=px(18);actions.addView(info,ip2);info.setOnClickListener(new View.OnClickListener(){public void onClick(View v){information(item);}});}
        void rail(LinearLayout root,ArrayList<JSONObject> source,int rowDp,boolean mainRail,String kind){
            // An empty source gives one placeholder row of the same height. Focus212.finish still
            // runs so the row is handled like a filled one.
            if(source.isEmpty()){TextView empty=text("No hay novedades publicadas para este apartado.",23,0xFFAAAAAA);empty.setGravity(Gravity.CENTER_VERTICAL);empty.setPadding(px(18),0,px(18),0);empty.setBackground(shape(false,false));root.addView(empty,new LinearLayout.LayoutParams(-1,px(rowDp)));Focus212.finish(root);return;}
            HorizontalScrollView scroll=new HorizontalScrollView(page.activity);scroll.setFocusable(false);scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);scroll.setHorizontalScrollBarEnabled(false);scroll.setClipToPadding(false);Focus212.Row track=new Focus212.Row(scroll.getContext());scroll.addView(track,new FrameLayout.LayoutParams(-2,-1));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,px(rowDp));sp.bottomMargin=px(4);root.addView(scroll,sp);
            // Card width uses the measured body width, or screen width minus the header's side
            // padding before layout. Three columns replace five only for a main rail; the call in
            // paint passes false.
            int usable=width>0?width:page.activity.getResources().getDisplayMetrics().widthPixels-px(112),columns=NewsLayout168.columns(page.activity.getResources().getDisplayMetrics().widthPixels,page.activity.getResources().getDisplayMetrics().heightPixels),cardW=NewsLayout168.cardWidth(usable,mainRail&&columns==5?3:columns,px(18));
            // Cards block focus to their children so each one is a single D-pad target. The
            // image's top and bottom margins keep it clear of the badge and of the 56-tall title
            // strip. Series badges read "NUEVOS EPISODIOS" when an episodeNote exists and "SERIE"
            // otherwise.
            for(final JSONObject item:source){FrameLayout card=new FrameLayout(page.activity);card.setTag(item);card.setFocusable(true);card.setFocusableInTouchMode(true);card.setClickable(true);card.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);card.setPadding(px(3),px(3),px(3),px(3));card.setBackground(style(false));if(Build.VERSION.SDK_INT>=21)card.setClipToOutline(true);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(cardW,-1);lp.rightMargin=px(18);track.addView(card,lp);CinemaArt174 image=new CinemaArt174(page.activity,false);FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(-1,-1);ip.topMargin=px(32);ip.bottomMargin=px(56);card.addView(image,ip);load(item,image);TextView label=text(item.optString("title","Contenido"),25,WHITE);label.setTypeface(Typeface.DEFAULT,Typeface.BOLD);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);label.setPadding(px(10),px(4),px(10),px(4));label.setGravity(Gravity.CENTER_VERTICAL);card.addView(label,new FrameLayout.LayoutParams(-1,px(56),Gravity.BOTTOM));TextView badge=text("series".equals(kind)?(item.optString("episodeNote").isEmpty()?"SERIE":"NUEVOS EPISODIOS"):"NUEVA",15,0xFF0B0D0E);badge.setTypeface(Typeface.DEFAULT,Typeface.BOLD);badge.setPadding(px(10),px(4),px(10),px(4));badge.setBackground(shape(true,false));FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,px(24),Gravity.TOP|Gravity.RIGHT);bp.setMargins(0,px(4),px(8),0);card.addView(badge,bp);card.setContentDescription(item.optString("title"));card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){page.resolve(item);}});}Focus212.finish(root);}
        /**
         * Pages hold 20 items: on page 1 of 45 the counter reads "21–40 de 45", and on page 2
         * "41–45" because the upper bound is capped at the total. The buttons change pageIndex and
         * ask the page to render again.
         */
        void pagination(LinearLayout root,final NewsItems168 data){LinearLayout row=horizontal();row.setPadding(0,px(14),0,px(10));root.addView(row);if(data.previous()){Button b=button("‹  Anteriores",false);row.addView(b,new LinearLayout.LayoutParams(px(240),px(48)));b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){page.pageIndex=data.page-1;page.render();}});}TextView c=text((data.page*20+1)+"–"+Math.min(data.primary.size(),(data.page+1)*20)+" de "+data.primary.size(),22,WHITE);c.setPadding(px(20),0,px(20),0);row.addView(c);if(data.next()){Button b=button("Más novedades ›",false);row.addView(b,new LinearLayout.LayoutParams(px(280),px(48)));b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){page.pageIndex=data.page+1;page.render();}});}}
        void load(JSONObject item,ImageView image){String url=item.optString("poster");if(url.startsWith("https://"))Art139.loadFull(page.activity,url,image);}
        /**
         * Takes description, then synopsis, then overview as fallbacks, and turns HTML markup into
         * plain text.
         */
        String description(JSONObject item){String raw=item.optString("description",item.optString("synopsis",item.optString("overview")));return raw.isEmpty()?"":Html.fromHtml(raw).toString();}
        /**
         * Description, episode note and folder are joined with blank lines, skipping empty parts;
         * a fixed hint is used when all three are empty.
         */
        void information(final JSONObject item){String body=description(item),episode=item.optString("episodeNote");if(!episode.isEmpty())body+=(body.isEmpty()?"":"\n\n")+episode;String folder=item.optString("folder");if(!folder.isEmpty())body+=(body.isEmpty()?"":"\n\n")+"Carpeta: "+folder;if(body.isEmpty())body="Puedes abrir la ficha para consultar las opciones disponibles en tu catálogo.";new AlertDialog.Builder(page.activity).setTitle(item.optString("title","Contenido")).setMessage(body).setPositiveButton("Abrir ficha",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){page.resolve(item);}}).setNegativeButton("Cerrar",null).show();}
        Button button(String label,boolean primary){Button b=new Button(page.activity);b.setText(label);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(24));b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setTextColor(primary?0xFF0B0D0E:WHITE);b.setPadding(px(12),0,px(12),0);b.setMinHeight(0);b.setMinimumHeight(0);b.setFocusable(true);b.setFocusableInTouchMode(true);b.setBackground(style(primary));NewsButtonFocus181.apply(b,false);return b;}
        /**
         * StateListDrawable uses the first matching state, so pressed comes before focused and
         * always shows the gold primary shape, even on secondary buttons.
         */
        Drawable style(boolean primary){StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_pressed},shape(true,true));d.addState(new int[]{android.R.attr.state_focused},shape(primary,true));d.addState(new int[0],shape(primary,false));return d;}
        /**
         * A focused shape gets a 3-unit bright border. Otherwise the border is 1 unit, gold for
         * primary and grey for the rest.
         */
        GradientDrawable shape(boolean primary,boolean focused){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{primary?0xFFF2D085:0xFF24272A,primary?0xFFB58A45:0xFF111416});d.setCornerRadius(px(14));d.setStroke(px(focused?3:1),focused?0xFFFFDF91:primary?GOLD:0xFF555654);return d;}
    }
    /**
     * Creates the State once per body and keeps it in the body's tag, so the layout listener is
     * added only once and the last entries are kept.
     */
    private static State state(News112.Page page){Object b=page.body.getTag();if(b instanceof State)return(State)b;State s=new State(page);page.body.setTag(s);return s;}
    /**
     * loading clears entries before drawing the spinner, so a size change while loading will not
     * repaint the old list over it.
     */
    public static void prepare(News112.Page page){state(page).header();}public static void loading(News112.Page page){State s=state(page);s.header();s.entries=null;page.body.removeAllViews();LinearLayout box=s.vertical();box.setGravity(Gravity.CENTER);box.addView(new LoadingRing176(page.activity),new LinearLayout.LayoutParams(s.px(64),s.px(64)));TextView t=s.text("Cargando contenido…",29,WHITE);t.setPadding(0,s.px(18),0,s.px(8));box.addView(t);box.addView(s.text("Espere un momento.",24,0xFFD4D4D4));page.body.addView(box,new LinearLayout.LayoutParams(-1,-1));NewsNav152.ready(page);}public static void cards(News112.Page page,ArrayList<JSONObject> x){state(page).paint(x);}
}
