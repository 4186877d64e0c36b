package com.example.fastindustrialdevelopment.SimulationPart.pinclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.cpu.PicCpu;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PinDescriptor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.TouchHandler;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel runs its own pin loop: run() executes on pinThread, which wraps this object as a
 * Runnable. It is also its own touch filter, motion listener, menu restorer and position
 * refresher.
 */
public final class AboutPanel extends Thread implements TouchFilter, MotionListener, StateRestorer, Refreshable
{

    // Paramètres du panneau info
    private float panelWidth = 600;   // Largeur du panneau
    private float panelHeight = 450;   // Hauteur du panneau
    private float posX;                           // Position X du panneau
    private float posY;                           // Position Y du panneau
    public float originY;                        // Position Y d'origine
    public float originX;                        // Position X d'origine

    // Objets graphiques du panneau info
    private Paint borderPaint;        // Définition du stylo mural
    private Paint fillPaint;          // Définition du pinceau de panneau info
    private Paint titlePaint;         // Définition du pinceau pour le titre
    private Paint textPaint;          // Définition du pinceau pour le texte d'information
    private Paint blackPaint = new Paint();         // Pinceau noir
    private Paint highlightPaint;     // Définition du stylo de mise en évidence
    private Paint linePaint;
    private Bitmap logo;

    // Les contours rectangulaires et le drapeau de drag
    private RectF bounds;             // Les limites du composant
    private boolean dragging;         // Vrai si déplacé

    // Les positions Touch x/y au départ
    private float touchStartX;
    private float touchStartY;

    // Menu flag, position de départ de glissement, position du point zéro
    private boolean selected = false;
    private float dragStartX, dragStartY;

    // Les références obligatoires à d'autres blocs
    public TouchFilter updateTarget;        // Mise à jour pour la classe de base
    public MotionListener drawTarget;            // Dessiner dans la classe de base
    private final Refreshable bodyListener; // Mise à jour du noeud cible
    public RunSurface surface;               // La surface d'exécution active

    // Broches du composant (adresse de registre, numéro de bit)
    public List<PinDescriptor> topPins = new ArrayList<PinDescriptor>();
    public List<PinDescriptor> leftPins= new ArrayList<PinDescriptor>();
    public List<PinDescriptor> rightPins= new ArrayList<PinDescriptor>();
    public List<PinDescriptor> bottomPins = new ArrayList<PinDescriptor>();


    // Gestionnaires de toucher
    public List<TouchHandler> touchHandlers = new ArrayList<TouchHandler>();

    // Le contexte de la surface
    public Context context;

    // Pilotez les fils d'exécution
    private volatile boolean pinLoopRunning = true;

    // IO-Blocs avec éduction d'état, électrodes
    public List<PwmOutputPin> outputBlocks = new ArrayList<PwmOutputPin>();

    // IO-Blocs avec saisie d'état, électrodes
    public List<InputPinElement> inputBlocks = new ArrayList<InputPinElement>();

    // Stockez les informations d'encodage
    List<BlockConfig> savedBlocks = new ArrayList<BlockConfig>();

    // CPU comme structure importante dans la classe de base, les fils, composants élémentaires
    public final PicCpu cpu;
    public final ClockTimer busDriver;
    private Thread cpuThread;
    private Thread pinThread;

    // Le bloc de données utile
    private BlockConfig fidBody;

    // Vrai tant que le composant n'est pas supprimé
    public static boolean active;


    public AboutPanel(RunSurface surface)
    {
        // Donner une référence au pointeur superviseur
        this.surface = surface;

        // active is static, so one delete clears it for every instance.
        active = true;

        //  Créer un environnement de travail
        cpu = new PicCpu(this.surface.activity.ioFragment.surface);
        busDriver = new ClockTimer(this);
        cpuThread = new Thread(cpu, "CPU");
        // Both threads are only created here; draw() starts them once a build has succeeded.
        pinThread = new Thread(this, "Pin thread");

        // The fragment receives references to the CPU memory and to the rightPins and topPins
        // lists themselves, not to copies, so the pins added below are visible there.
        this.surface.activity.ioFragment.pinBits = cpu.memory;
        this.surface.activity.ioFragment.pinItems = rightPins;
        this.surface.activity.ioFragment.pinItemsCache = topPins;

        // Broches de gauche
        leftPins.add(0, new PinDescriptor(0xF95, 0));
        // On every side indices run from 0 to 19. Each add index equals the current size, so each
        // add appends and the index is the pin's position along that side.
        leftPins.add(1, new PinDescriptor(0xF95, 1));
        leftPins.add(2, new PinDescriptor(0xF95, 2));
        leftPins.add(3, new PinDescriptor(0xF95, 3));
        leftPins.add(4, new PinDescriptor(0xF95, 4));
        leftPins.add(5, new PinDescriptor(0xF95, 5));
        leftPins.add(6, new PinDescriptor(0xF95, 6));
        leftPins.add(7, new PinDescriptor(0xF95, 7));

        leftPins.add(8, new PinDescriptor(0xF96, 0));
        leftPins.add(9, new PinDescriptor(0xF96, 1));
        leftPins.add(10, new PinDescriptor(0xF96, 2));
        leftPins.add(11, new PinDescriptor(0xF96, 3));
        leftPins.add(12, new PinDescriptor(0xF96, 4));
        leftPins.add(13, new PinDescriptor(0xF96, 5));
        leftPins.add(14, new PinDescriptor(0xF96, 6));
        leftPins.add(15, new PinDescriptor(0xF96, 7));

        leftPins.add(16, new PinDescriptor(0xF94, 0));
        leftPins.add(17, new PinDescriptor(0xF94, 1));
        leftPins.add(18, new PinDescriptor(0xF94, 2));
        leftPins.add(19, new PinDescriptor(0xF94, 3));

        // Broches du bas
        bottomPins.add(0, new PinDescriptor(0xF93, 0));
        bottomPins.add(1, new PinDescriptor(0xF93, 1));
        bottomPins.add(2, new PinDescriptor(0xF93, 2));
        bottomPins.add(3, new PinDescriptor(0xF93, 3));
        bottomPins.add(4, new PinDescriptor(0xF93, 4));
        bottomPins.add(5, new PinDescriptor(0xF93, 5));
        bottomPins.add(6, new PinDescriptor(0xF93, 6));
        bottomPins.add(7, new PinDescriptor(0xF93, 7));

        bottomPins.add(8, new PinDescriptor(0xF92, 0));
        bottomPins.add(9, new PinDescriptor(0xF92, 1));
        bottomPins.add(10, new PinDescriptor(0xF92, 2));
        bottomPins.add(11, new PinDescriptor(0xF92, 3));
        bottomPins.add(12, new PinDescriptor(0xF92, 4));
        bottomPins.add(13, new PinDescriptor(0xF92, 5));

        bottomPins.add(14, new PinDescriptor(0xF98, 0));
        bottomPins.add(15, new PinDescriptor(0xF98, 1));
        bottomPins.add(16, new PinDescriptor(0xF98, 2));
        bottomPins.add(17, new PinDescriptor(0xF98, 3));
        bottomPins.add(18, new PinDescriptor(0xF98, 4));
        bottomPins.add(19, new PinDescriptor(0xF98, 5));

        // Broches du haut
        topPins.add(0, new PinDescriptor(0xF83, 0));
        topPins.add(1, new PinDescriptor(0xF83, 1));
        topPins.add(2, new PinDescriptor(0xF83, 2));
        topPins.add(3, new PinDescriptor(0xF83, 3));
        topPins.add(4, new PinDescriptor(0xF83, 4));
        topPins.add(5, new PinDescriptor(0xF83, 5));
        topPins.add(6, new PinDescriptor(0xF83, 6));
        topPins.add(7, new PinDescriptor(0xF83, 7));

        topPins.add(8, new PinDescriptor(0xF84, 0));
        topPins.add(9, new PinDescriptor(0xF84, 1));
        topPins.add(10, new PinDescriptor(0xF84, 2));
        topPins.add(11, new PinDescriptor(0xF84, 3));
        topPins.add(12, new PinDescriptor(0xF84, 4));
        topPins.add(13, new PinDescriptor(0xF84, 5));
        topPins.add(14, new PinDescriptor(0xF84, 6));
        topPins.add(15, new PinDescriptor(0xF84, 7));

        topPins.add(16, new PinDescriptor(0xF82, 0));
        topPins.add(17, new PinDescriptor(0xF82, 1));
        topPins.add(18, new PinDescriptor(0xF82, 2));
        topPins.add(19, new PinDescriptor(0xF82, 3));

        // Broches de droite
        rightPins.add(0, new PinDescriptor(0xF81, 0));
        rightPins.add(1, new PinDescriptor(0xF81, 1));
        rightPins.add(2, new PinDescriptor(0xF81, 2));
        rightPins.add(3, new PinDescriptor(0xF81, 3));
        rightPins.add(4, new PinDescriptor(0xF81, 4));
        rightPins.add(5, new PinDescriptor(0xF81, 5));
        rightPins.add(6, new PinDescriptor(0xF81, 6));
        rightPins.add(7, new PinDescriptor(0xF81, 7));

        rightPins.add(8, new PinDescriptor(0xF80, 0));
        rightPins.add(9, new PinDescriptor(0xF80, 1));
        rightPins.add(10, new PinDescriptor(0xF80, 2));
        rightPins.add(11, new PinDescriptor(0xF80, 3));
        rightPins.add(12, new PinDescriptor(0xF80, 4));
        rightPins.add(13, new PinDescriptor(0xF80, 5));

        rightPins.add(14, new PinDescriptor(0xF86, 0));
        rightPins.add(15, new PinDescriptor(0xF86, 1));
        rightPins.add(16, new PinDescriptor(0xF86, 2));
        rightPins.add(17, new PinDescriptor(0xF86, 3));
        rightPins.add(18, new PinDescriptor(0xF86, 4));
        rightPins.add(19, new PinDescriptor(0xF86, 5));

        // Surface de bloc d'initialisation
        this.context = this.surface.getContext();

        // initPaints reads context, so context must be set first.
        initPaints();

        // L'interface de contrôle n'est traitée que par cette classe de base
        updateTarget = this;

        // L'interface de dessin doit également être écrite à cet endroit
        drawTarget = this;

        // Écouteur de rafraîchissement de position
        bodyListener = this;

        // "Enregistrer" l'objet comme indiqué par le menu
        this.surface.touchBlocks.add(this);
        this.surface.clickBlocks.add(drawTarget);

        // Enregistrer pour le Corps
        this.surface.fidBodies.add(this);

        // Bloc de données du corps pour la sauvegarde
        this.fidBody = new BlockConfig("FIDBody", 0, originY, originX, null, null, "null", 0, null, false);
        // originX and originY are still 0 here; refresh() later writes the real position into
        // fidBody.
        RunState.pendingBlocks.add(this.fidBody);

        // Communiquer l'ordre de mise à jour
        RunState.components.add(this);

        // Créer des objets OutPins (figure de broche)
        this.inputBlocks = new ArrayList<InputPinElement>();
        this.outputBlocks = new ArrayList<PwmOutputPin>();
        // Positions step by 30: outputs at x 42, 72, ... 612 on y 65, inputs at x 39, 69, ... 609
        // on y 380.
        float originPin0 = 42;
        float originPin0a = 39;

        // 20 broches de sortie et 20 broches d'entrée
        for (int i = 0; i < 20; i++)
        {
            PwmOutputPin out = new PwmOutputPin(this, originPin0, 65);
            originPin0 +=30;

            InputPinElement in = new InputPinElement(this, originPin0a, 380);
            originPin0a +=30;


        }
    }

    // ************************************************************************
    // Menu et accès dialogue, manipulations d'interface
    //

    private void handleAction( Bundle data)
    {
        // Any action clears the selection highlight.
        this.selected = false;

        // data must carry an "action" string, otherwise equals() throws.
        String commandString = data.getString("action");

        if( commandString.equals("delete") )
        {
            // Stopper le contrôleur CPU
            stopCpu();
            // The threads are stopped before the fields are nulled because both stop methods
            // return early on null.
            this.cpuThread = null;

            // Stoppez le fil d'epingle
            stopPinThread();
            this.pinThread = null;

            Bundle bundled = new Bundle();
            bundled.putString("action", "delete");

            active = false;

            // Unregisters with the same references the constructor registered, so each remove
            // finds its entry.
            this.surface.clickBlocks.remove(drawTarget);
            this.surface.touchBlocks.remove( this.updateTarget );
            RunState.components.remove( bodyListener );
            RunState.pendingBlocks.remove( this.fidBody );
            this.surface.fidBodies.remove( this );

            // Supprimer les objets enfants
            clearBlocks();
        }
        else if( commandString.equals("manage") ) { }
    }

    // Supprimer les composants enfants
    private void clearBlocks()
    {
        // The loops iterate over copies, so delete() may change the lists, and one failing pin
        // does not stop the rest.
        for (PwmOutputPin out : getOutputBlocks())
        {
            try { out.delete(); } catch (Exception e) {}
        }

        for (InputPinElement in : getInputBlocks())
        {
            try { in.delete(); } catch (Exception e) {}
        }

        // Fresh empty lists replace the old ones instead of clearing them, so copies already
        // handed out stay unchanged.
        this.inputBlocks = new ArrayList<InputPinElement>();
        this.outputBlocks = new ArrayList<PwmOutputPin>();
    }

    /**
     * Mettre à jour les éléments du bloc enfant
     */
    private void updateBlocks()
    {
        // Runs on the pin thread and iterates over copies, so list replacement from the UI thread
        // does not disturb an iteration in progress.
        for (PwmOutputPin out : getOutputBlocks())
        {
            out.updateVoltage();
        }
        for (InputPinElement in : getInputBlocks())
        {
            in.updateVoltage();
        }
    }

    /**
     * Configurez les instances de pinceau pour le bloc
     */
    private void initPaints()
    {
        // La surface externe du panneau info
        this.borderPaint = new Paint();
        this.borderPaint.setColor(Color.parseColor("#009060"));
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setStrokeWidth(6);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeJoin(Paint.Join.ROUND);
        this.borderPaint.setStrokeCap(Paint.Cap.ROUND);

        // L'intérieur du panneau info
        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#009060"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);


        // Le titre du panneau info
        this.titlePaint = new Paint();
        this.titlePaint.setColor(Color.WHITE);
        this.titlePaint.setTextSize(40);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setStrokeWidth(12);
        this.titlePaint.setStrokeJoin(Paint.Join.ROUND);

        //  Ecriture de texte dans le panneau
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);
        linePaint .setStrokeJoin(Paint.Join.ROUND);

        // Pinceau noir
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);
        blackPaint.setStrokeWidth(2);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);

        // Le contour de mise en évidence, utilisé quand le bloc est sélectionné
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        this.highlightPaint .setAntiAlias(true);
        this.highlightPaint .setStrokeWidth(6);
        this.highlightPaint .setStyle(Paint.Style.STROKE);
        this.highlightPaint .setStrokeJoin(Paint.Join.ROUND);
        this.highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        // Chargez le logo une fois
        Bitmap imported = BitmapFactory.decodeResource(context.getResources(), R.drawable.lptech_icon);
        // The logo is decoded and scaled to 200x200 once, so draw() does not decode per frame.
        logo = Bitmap.createScaledBitmap(imported, 200, 200, true);
    }

    // ************************************************************************
    // La fonction de dessin de l’interface graphique sur AboutPanel
    //

    public void draw(Canvas canvas)
    {

        // Every frame starts or stops both threads depending on the build result; the start calls
        // do nothing while the threads are alive, and the stop calls can block drawing while they
        // join.
        if(RunFragment.buildSucceeded)
        {
            startCpu();
            startPinThread();
        }
        else
        {
            stopCpu();
            stopPinThread();
        }

        // Calculez les coordonnées X et Y du panneau
        this.posX = originX + surface.offsetX;
        // The screen position is origin plus surface offset, before zoom. The bounds below then
        // span posX+35 to posX+660 and posY+90 to posY+375 for a 600x450 panel.
        this.posY = originY + surface.offsetY;

        // Le rectangle en bordure du panneau
        bounds = new RectF(
                posX + 35,
                posY + 90,
                posX + panelWidth + 60,
                posY - 75 + panelHeight);

        // Fond du panneau
        canvas.drawRoundRect(bounds, 10, 10, fillPaint);

        Bitmap scaledImport = logo;

        // The logo top is at posY + 225 - 100 = posY+125.
        canvas.drawBitmap(scaledImport, posX + 70 , this.posY + (panelHeight /2) - 100,borderPaint);

        // SurvolTactile tout bloc dessiné
        if( this.selected )
        {
            // The bounding box of the component
            this.bounds = new RectF(
                    posX+35,
                    posY+90,
                    posX + panelWidth + 60,
                    posY - 75 + panelHeight);

            canvas.drawRoundRect(bounds, 10, 10, highlightPaint);
        }

        // Ecriture des text sur le panneau
        canvas.drawText("MICROCHIP-DROID", posX + (panelWidth/2), posY + 175, titlePaint);
        // Text is drawn from x = posX+300 with the default left alignment.
        canvas.drawText("Based on chip PIC18F67K22",posX + (panelWidth/2), posY + 200, textPaint);
        canvas.drawText("Made in cameroon",posX + (panelWidth/2),posY + 250, textPaint);
        canvas.drawText("ACME-LABS,(2021) All right reserved.",posX + (panelWidth/2),posY + 265, textPaint);
        canvas.drawText("contact@acme-labs.example",posX + (panelWidth/2),posY + 280, textPaint);
        canvas.drawText("+000 555000000, 555000001",posX + (panelWidth/2),posY + 300,textPaint);
        // The divider sits at posX+295, just left of the text column, from posY+145 to posY+305.
        canvas.drawLine(posX + (panelWidth/2) - 5,posY + 145,posX + (panelWidth/2) - 5,posY + 305, linePaint);
        // Dessiner les objets chaque bloc IO-Box

        for (InputPinElement in : getInputBlocks())
        {
            in.draw(canvas);
        }

        // Output pins are drawn after input pins, so they appear on top.
        for (PwmOutputPin out : getOutputBlocks())
        {
            out.draw(canvas);
        }
    }

    public List<PwmOutputPin> getOutputBlocks()
    {
        // The getters return shallow copies; callers can iterate while the real lists change.
        return new ArrayList<PwmOutputPin>(outputBlocks);
    }

    public List<InputPinElement> getInputBlocks()
    {
        return new ArrayList<InputPinElement>(inputBlocks);
    }

    public List<TouchHandler> getTouchHandlers()
    {
        return new ArrayList<>(touchHandlers);
    }


    public void loadBlocks(List<BlockConfig> blockDecodes)
    {
        // Existing pins are deleted before the saved ones are rebuilt.
        clearBlocks();
        // The caller's list is kept as is; getSavedBlocks hands out copies.
        savedBlocks = blockDecodes;

        for (BlockConfig decode : getSavedBlocks())
        {
            String className = decode.getBlockName();

            // Output pins take their wires from input indices and input pins from output indices.
            // Other block names are skipped.
            if (className.equals("FIDoutputPin"))
            {
                PwmOutputPin out = new PwmOutputPin(this, decode.getPosX(), decode.getPosY());
                out.connectedIndexes = decode.getInputIndices();

                for (Integer indexes : decode.getInputIndices())
                {
                    // Each saved index must be valid in surface.assetWires, otherwise get()
                    // throws.
                    out.outputWires.add(this.surface.assetWires.get(indexes));
                }

                out.disconnectAll();
                out.updatePosition();
            }
            else if (className.equals("FIDinputPin"))
            {
                InputPinElement in = new InputPinElement(this, decode.getPosX(), decode.getPosY());
                in.connections2= decode.getOutputIndices();

                for (Integer indexes : decode.getOutputIndices())
                {
                    in.inputWires.add(this.surface.assetWires.get(indexes));
                }

                in.disconnectAll();
                in.updatePosition();
            }
        }
    }

    public ArrayList<BlockConfig> getSavedBlocks()
    {
        return new ArrayList<>(savedBlocks);
    }

    // Transmettre l'événement à tous les gestionnaires de toucher
    public void dispatchTouch(MotionEvent event)
    {
        for (TouchHandler handler : getTouchHandlers())
        {
            handler.handleTouch(event);
        }
    }

    // ************************************************************************
    // Code de contrôle de l'utilisateur pour déplacer le AboutPanel
    //

    @Override
    public void onRestore(Bundle data)
    {
        handleAction(data);
    }

    /**
     * Vérifiez la Position de la touch
     *
     * @param event Paramètre comme MotionEvent
     * @return Vrai
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event)
    {
        this.selected = false;

        // Touches move the panel only while no build has succeeded; the method returns true in
        // every case.
        if(!RunFragment.buildSucceeded)
        {
            float x = event.getX();
            float y = event.getY();

            // Connaître la zone de tampons dans l'écran du smartphone
            float widthOnScreen = this.panelWidth/2;
            float heightOnScreen = this.panelHeight/2;
            float onScreenX = this.posX + (panelWidth/4);
            // The hit zone is the middle of the panel: x from posX+150 to posX+450 and y from
            // posY+150 to posY+375, because the y start also uses panelWidth/4. Event coordinates
            // are compared after scaling by zoom, so with zoom 2 and posX 100 a hit needs x in
            // [500, 1100).
            float onScreenY = this.posY + (panelWidth/4);

            // Vérifier si la touch a lancé des objets et que vous pouvez déplacer l'objet
            if (
                    x >= onScreenX * this.surface.zoom
                            && x < (onScreenX + widthOnScreen) * this.surface.zoom
                            && y >= onScreenY * this.surface.zoom
                            && y < (onScreenY + heightOnScreen) * this.surface.zoom
                            && !this.dragging )
            {
                this.surface.panning = true;
                this.dragging = true;

                // The drag start is recorded only on ACTION_DOWN; if the first event inside the
                // zone is another action, the previous start values are reused.
                if( event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    this.dragStartX = this.originX * this.surface.zoom;
                    this.dragStartY = this.originY * this.surface.zoom;
                    this.touchStartX = event.getRawX();
                    this.touchStartY = event.getRawY();
                }
            }

            // Positionnez le bloc
            else if ( this.dragging )
            {
                this.surface.panning = true;
                float currentMotionX = event.getRawX();
                float currentMotionY = event.getRawY();
                // New origin is the drag start in zoomed units plus the raw finger delta,
                // truncated, plus 1, then divided back by zoom; with originX 100, zoom 2 and a 50
                // px move: (int)(200 + 50) + 1 = 251, then 251 / 2 = 125.5.
                this.originX = (int)(dragStartX + currentMotionX - touchStartX) +1;
                this.originX = this.originX / this.surface.zoom;
                this.originY = (int)(dragStartY + currentMotionY - touchStartY) +1;
                this.originY = this.originY / this.surface.zoom;

                // Only ACTION_UP ends the drag; surface.panning is cleared by the surface on
                // ACTION_UP.
                if( event.getAction() == MotionEvent.ACTION_UP )
                {
                    this.dragging = false;
                    this.selected = false;
                }
            }
            else return true;

            // Touch handlers receive the event only when it lands inside the zone or a drag is
            // active; other touches return above.
            dispatchTouch(event);

        }
        // Empêcher le bloc de se déplacer lorsque la build a réussi
        return true;
    }

    // ************************************************************************
    // Un dialogue si la personne appuie longuement sur le bloc
    // Le traitement des données suivantes n'a lieu qu'avec simple touchée
    //

    /**
     * Voici le menu pour les contrôles
     *
     * @param event Le paramètre est le MotionEvent
     */
    @Override
    public void onMotion(MotionEvent event)
    {
        this.dragging = false;
        RunSurface rSurface = this.surface;

        // Convertir le point zéro en position sensible selon le redimensionnement de la grille
        float x = event.getX();
        float y = event.getY();

        // Connaître la zone de tampons dans l'écran du smartphone
        float widthOnScreen = this.panelWidth/2;
        // The hit zone is the same as in onTouchIntercept but is checked whatever the build state.
        // The menu opens at the zone's left edge, 100 units below its top, in zoomed units.
        float heightOnScreen = this.panelHeight/2;
        float onScreenX = this.posX + (panelWidth/4);
        float onScreenY = this.posY + (panelWidth/4);

        // Vérifier si la touch a lancé des objets et que vous pouvez déplacer l'objet
        if (
                x >= onScreenX * this.surface.zoom
                        && x < (onScreenX + widthOnScreen) * this.surface.zoom
                        && y >= onScreenY * this.surface.zoom
                        && y < (onScreenY + heightOnScreen) * this.surface.zoom )
        {
            // Définir l'indicateur de sélection
            this.selected = true;

            // Ouvrir le menu de l'objet aux coordonnées de l'écran
            new ObjectMenuDialog(this.context,rSurface,onScreenX * this.surface.zoom, (onScreenY + 100) * this.surface.zoom,
                    new StateRestorer() {

                        @Override
                        public void onRestore(Bundle commandData)
                        {
                            // Déverrouillez la surface pour toucher
                            surface.panning = false;


                            // Panning ends before the action runs.
                            handleAction( commandData );
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    });

            // tapPending is cleared only when the tap hits the panel.
            this.surface.tapPending = false;
        }
        return;
    }

    @Override
    public void refresh()
    {
        this.fidBody.setPosX( this.originX);
        this.fidBody.setPosY(this.originY);
        // fidBody must still be in pendingBlocks; after a delete indexOf gives -1 and set would
        // throw. The same object is stored at its own index.
        RunState.pendingBlocks.set( RunState.pendingBlocks.
                indexOf( this.fidBody), this.fidBody );
    }

    // ************************************************************************
    // CPU de fil segmenté et processus d'échelle de minuterie
    //

    /**
     * Démarre le fil du CPU s'il n'est pas déjà actif.
     */
    public void startCpu()
    {
        if (!cpuThread.isAlive())
        {
            // A Thread object cannot be started twice, so a new one is built around the same cpu
            // every time.
            cpuThread = new Thread(cpu, "CPU");
            // running is set before start so the CPU loop sees it as soon as it begins.
            cpu.running = true;
            cpuThread.start();
        }
    }

    public void startPinThread()
    {
        // After a delete pinThread is null, so the pin loop cannot be restarted.
        if(null == pinThread)
        {
            return;
        }

        if (!pinThread.isAlive())
        {
            pinThread = new Thread(this, "Pin thread");

            // Le drapeau booléen contrôle le démarrage et l'arrêt du fil
            this.pinLoopRunning = true;
            // The flag is set before start so the new loop does not exit at once.
            pinThread.start();
        }
    }

    /**
     * La fonction d'exécution de PinThread
     * Dans cette fonction la mise à jour des broches, busDriver.tickClock()
     *  et busDriver.tickTimer()
     */
    @Override
    public void run()
    {
        while (pinLoopRunning)
        {
            // While no build has succeeded the outer loop spins, yielding each pass.
            Thread.yield();
            // The program counter is reset on every pass of the outer loop, both while waiting for
            // a build and each time the inner loop exits.
            cpu.pc = 0;
            while (RunFragment.buildSucceeded)
            {
                try {

                    // Exceptions from a tick are swallowed so the loop keeps running;
                    // pinLoopRunning is checked after each tick so a stop takes effect during a
                    // build.
                    updateBlocks();
                    busDriver.tickClock();
                    busDriver.tickTimer();

                    // Arrêt du travailleur
                    if (!pinLoopRunning)
                    {
                        return;
                    }
                }
                catch (Exception ex)
                {
                }
            }

        }

    }

    /**
     * Cette fonction enverra un signal Stop au CPU.
     */
    public void stopCpu()
    {
        if( null == this.cpuThread )
        {
            return;
        }

        this.cpu.running = false;
        if( this.cpuThread.isAlive() )
        {
            // attendre l'arrêt du CPU
            while (true)
            {
                try
                {
                    // join(10) waits at most 10 ms, and the loop repeats only when join throws, so
                    // the thread can still be running when this returns.
                    this.cpuThread.join(10);
                    break;
                }
                catch (Exception ex)
                {
                }

            }

        }
    }

    /*
    * Arrêter l'échelle réseau
    * A l'arrêt, l'échelle réseau ne sera plus evoluer.
    */

    public void stopPinThread()
    {
        if(null == pinThread)
        {
            return;
        }
        // The flag alone ends the loop; it is checked after each tick and on each outer pass.
        this.pinLoopRunning = false;
        if (this.pinThread.isAlive())
        {
            // attendre d'arrêter les broches
            while (true)
            {
                try
                {
                    // join(10) waits at most 10 ms, and the loop repeats only when join throws, so
                    // the pin loop can still be running when this returns.
                    this.pinThread.join(10);
                    break;
                }
                catch (Exception ex) {
                }
            }
        }
    }
}
