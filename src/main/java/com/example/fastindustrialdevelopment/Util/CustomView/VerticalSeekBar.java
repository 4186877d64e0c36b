package com.example.fastindustrialdevelopment.Util.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn and measured rotated by -90°. The top end is the maximum, and the bar returns to
 * the middle on release.
 */
public class VerticalSeekBar extends AppCompatSeekBar {
    //Constructeur de la classe
    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //Fonction de dessin sur le canvas
    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90); //Rotation de la barre de seek bar de -90 degrés
        c.translate(-getHeight(), 0); //Translation de la barre de seek bar vers la gauche par la hauteur de la vue

        super.onDraw(c); //Appel de la fonction onDraw de la classe parente pour dessiner la barre de seek bar
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are swapped so the parent measures a horizontal bar. The result is then
        // swapped back to vertical dimensions.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    //Fonction gérant le changement de taille de la vue
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are passed swapped so the parent keeps laying out its track horizontally.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    //Fonction gérant les événements de toucher
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Calculer la nouvelle valeur de progression en fonction de la position du toucher
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Réajuster la largeur, la hauteur, etc. lorsque la progression change
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // On release the progress always ends at max/2, for example 50 for max 100, whatever was
        // set above.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ramener la barre au milieu
            int nouvelleValeur = getMax() / 2;
            setProgress(nouvelleValeur);
            // Réajuster la largeur, la hauteur, etc. lorsque la progression change
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
        return true;
    }
}
