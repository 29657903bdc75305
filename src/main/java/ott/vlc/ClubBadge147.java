/*
 * Team crest image view that draws a placeholder shield when no real image is available. onDraw
 * first lets CrestRender192 draw. If that declines, a non-color drawable is drawn normally.
 * Otherwise a gradient shield with a gold outline and a translucent play triangle is painted.
 */
package ott.vlc;

public final class ClubBadge147 extends android.widget.ImageView {
    final android.graphics.Paint paint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG|android.graphics.Paint.FILTER_BITMAP_FLAG);
    final android.graphics.Path shape=new android.graphics.Path();
    /**
     * The accessibility description is the team name followed by a fixed Spanish suffix.
     */
    public ClubBadge147(android.content.Context context,String team){super(context);setScaleType(ScaleType.FIT_CENTER);setContentDescription(team+" · imagen del equipo");}
    // Without a real image, draws a placeholder shield with a play mark.
    protected void onDraw(android.graphics.Canvas canvas){
        // A true return means the canvas is already handled, so nothing else is drawn.
        if(CrestRender192.draw(this,canvas))return;
        // A ColorDrawable counts as no image, so a solid-color placeholder still gets the shield.
        android.graphics.drawable.Drawable image=getDrawable();if(image!=null&&!(image instanceof android.graphics.drawable.ColorDrawable)){super.onDraw(canvas);return;}
        // The shield spans 83% of the shorter side and is centered. In a 120×100 view, size is 83,
        // left 18.5 and top 8.5.
        float size=Math.min(getWidth(),getHeight())*0.83f,left=(getWidth()-size)/2f,top=(getHeight()-size)/2f;
        canvas.save();canvas.translate(left,top);shape.reset();
        shape.moveTo(size*0.12f,size*0.08f);shape.lineTo(size*0.88f,size*0.08f);shape.lineTo(size*0.84f,size*0.59f);
        shape.cubicTo(size*0.80f,size*0.78f,size*0.62f,size*0.91f,size*0.50f,size*0.96f);
        shape.cubicTo(size*0.38f,size*0.91f,size*0.20f,size*0.78f,size*0.16f,size*0.59f);shape.close();
        paint.setShader(new android.graphics.LinearGradient(0,0,size,size,new int[]{0xFF262C31,0xFF101418},null,android.graphics.Shader.TileMode.CLAMP));
        paint.setStyle(android.graphics.Paint.Style.FILL);canvas.drawPath(shape,paint);
        // The shader is cleared so the solid gold color applies; stroke width scales with size but
        // never drops below 2.
        paint.setShader(null);paint.setColor(0xFFE7BD69);paint.setStyle(android.graphics.Paint.Style.STROKE);paint.setStrokeWidth(Math.max(2,size*0.025f));canvas.drawPath(shape,paint);
        paint.setStyle(android.graphics.Paint.Style.FILL);android.graphics.Path ball=new android.graphics.Path();ball.moveTo(size*0.40f,size*0.33f);ball.lineTo(size*0.66f,size*0.49f);ball.lineTo(size*0.40f,size*0.65f);ball.close();
        // Alpha 150 makes the triangle translucent. Alpha and the canvas are then restored so
        // later drawing is unaffected.
        paint.setAlpha(150);canvas.drawPath(ball,paint);paint.setAlpha(255);canvas.restore();
    }
}
