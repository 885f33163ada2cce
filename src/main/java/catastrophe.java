import controlP5.Button;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.RadioButton;
import controlP5.Textlabel;
import controlP5.Toggle;

import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;

import org.gicentre.utils.move.ZoomPan;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

public class catastrophe extends PApplet {

	// Physics
	ParticleSystem physics;
	ArrayList particles;
	float[] coordParticles;

	float[][] coord;
	String[] coordTxt;
	int[][] edof;
	String[] edofTxt;
	float[] springLength;
	String[] springLengthTxt;
	int[] Fix;
	String[] FixTxt;
	float[] weights;
	String[] weightsTxt;
	boolean drawlegend = true;

	boolean broken = false;
	boolean collapsed = false;
	boolean largeDisplacement = false;
	boolean hit = false;

	ParticleSystem physics2;
	ArrayList particlesTitle;
	float[] coordParticlesTitle;

	float[][] coordTitle;
	String[] coordTxtTitle;
	int[][] edofTitle;
	String[] edofTxtTitle;
	float[] springLengthTitle;
	String[] springLengthTxtTitle;
	int[] FixTitle;
	String[] FixTxtTitle;
	float[] weightsTitle;
	String[] weightsTxtTitle;
	float[] recStresses;

	float SPRING_STRENGTH = 60000;
	float SPRING_DAMPING = 300;
	float PULL_STRENGTH = 200;
	float PULL_DAMPING = 5;
	float PUSH_STRENGTH = 1000;
	float PUSH_DAMPING = 5;
	float PUSH_SIZE = 50;
	float timeStep = 0.1f;
	float GRAVITY = 1000;
	float DRAG = 3;
	float STRETCHBREAK = 100000;
	float SQUASHBREAK = 80000;
	double PICKDISTANCE = 20;
	double PICKDISTANCE2 = 20;
	float mindis0, mindis1, distance;
	int[] closestParticleIndex = new int[2];
	boolean dragged;
	Particle p, p1, p2, hoverParticle;
	Vector3D closestPos, closestPos1, closestPos2;
	int nSpringDivision = 8;
	int nPointsOnSpring = nSpringDivision - 1;
	float[] distancesOnSpring = new float[nPointsOnSpring];

	// Interface
	RadioButton r;

	ControlP5 controlP5;
	ControlP5 controlP5_2;
	ControlP5 controlP5_3;
	ControlP5 controlP5_4;
	ControlP5 controlP5_5;
	int defaultButtonSize;
	int dy;
	float sf = 0;
	PVector firstTogglePosition;
	PVector secondTogglePosition;
	PVector legendPosition;
	Toggle t1;
	Toggle t2;
	Toggle t3;
	Toggle t4;
	Toggle t5;
	Toggle t6;
	Toggle t7;
	Toggle t8;
	Toggle t9;
	Toggle t10;
	Button t11;
	Button t12;
	Button t13;
	String txt1, txt2, txt3, txt11, txt12;
	int tipAlpha;
	int legendAlpha;
	Textlabel txt4, txt5, txt6, txt7, txt8, txt9, txt10, txt13;
	int toggle;
	PFont myFont1, myFont2, myFont3, myFont4, myFont5;
	ControlFont font1, font2, font3, font4, font5;
	int textColor = color(50);
	int backgroundButton = color(230);
	PImage logo;
	PImage TitleImage;
	boolean done, clicked, p1Picked, p2Picked, released, locked, Ldragged,
			Rdragged, applyForce;
	Textlabel gameTitle, gameTitle2;

	int level = 1;
	int maxlevel = 7;
	int iter = 0;
	String[] infoTxt;
	int minNumElements;
	String title;
	int startingTime;
	int maxDisplacement;
	float counter;

	// Zooming
	ZoomPan zoomer;
	public PVector mousePos;
	double minZoomScale, maxZoomScale, defaultZoomScale;
	float defaultPanY;

	/* audio variables, see minim library */

	Minim minim;
	AudioSample bang0, boing0, boing1, boing2, boing3, boing4, metalCrash0,
			metalCrash1, metalCrash2, metalNoise0, metalNoise1, snap1, snap2,
			snap3, snap4, buttonClick, push, lock, earthquakes;

	int metalNoise0StartTime, metalNoise0TimeDiff;
	int pushStartTime, pushTimeDiff;
	int metalCrashStartTime, metalCrashTimeDiff;
	int minSoundVelocity = 2;
	int metalNoiseStart1Time, metalNoise1TimeDiff;
	int brokenSpring;

	/*
	 * grid variables. Decide the number of divisions of the grid (minor and
	 * major), offset, size and color of the grid lines.
	 */
	int gridStep, gridSize, gridDivisionMajor, gridDivisionMinor;
	int offsetXGrid, offsetYGrid;

	public void setup() {

		smooth();
		// The window is 1920 by 980; the layout below is given in fractions of width and height.
		size(1920, 980);

		TitleImage = loadImage("Title2.jpg");
		logo = loadImage("logo.png");
		pushStyle();
		// The background is cleared in RGB inside pushStyle so 255 means white. Everything
		// afterwards uses HSB on a 0-100 scale.
		colorMode(RGB, 255.0f);
		background(255);

		popStyle();
		imageMode(CENTER);
		colorMode(HSB, 100.0f);

		zoomer = new ZoomPan(this);

		firstTogglePosition = new PVector(width * 0.83f, height * 0.15f, 0);
		secondTogglePosition = new PVector(width * 0.83f, height * 0.87f, 0);
		// legendPosition.x sits 360 pixels left of 80% of the width, which is the width of the
		// legend strip.
		legendPosition = new PVector(width * 0.8f - 360, height * 0.87f, 0);

		minZoomScale = 1;
		maxZoomScale = 20;
		defaultZoomScale = 1.2f;
		defaultPanY = -120;

		zoomer.setMinZoomScale(minZoomScale);
		zoomer.setMaxZoomScale(maxZoomScale);
		zoomer.setZoomMouseButton(LEFT);
		zoomer.setZoomMouseButton(LEFT);
		zoomer.setPanOffset(0, defaultPanY);

		// At width 1920, buttons are 29 pixels and rows 36 apart, leaving 7 pixels between radio
		// items.
		defaultButtonSize = width / 65;
		dy = width / 52;
		myFont1 = createFont("Arial Bold", width / 90, true);
		myFont2 = createFont("Arial", width / 120, true);
		myFont3 = createFont("Arial Bold", 24, true);
		myFont4 = createFont("Arial Bold", 32, true);
		myFont5 = createFont("Arial Bold", 72, true);

		font1 = new ControlFont(myFont1, width / 90);
		font2 = new ControlFont(myFont2, width / 120);
		font3 = new ControlFont(myFont3, 24);
		font4 = new ControlFont(myFont4, 32);
		font5 = new ControlFont(myFont5, 72);

		getInterface();

		// getInterface must run first because it creates t1, and setModel needs t8 and t9 to
		// choose the mode.
		t1.setState(true);
		tipAlpha = 0;
		legendAlpha = 0;
		gridSize = 1000;
		gridDivisionMajor = 10; /* the number of major divisions in the grid */
		gridDivisionMinor = 50; /* the number of minor divisions in the grid */
		offsetXGrid = 20;
		offsetYGrid = -1;

		minim = new Minim(this);
		boing2 = minim.loadSample("boing2.wav", 1024);
		push = minim.loadSample("Push.wav", 1024);
		metalNoise0 = minim.loadSample("metal_noise0.mp3", 1024);
		metalNoise0.setGain(-25);
		metalCrash1 = minim.loadSample("metal_crash1.wav", 1024);
		metalCrash1.setGain(-8);
		metalCrash2 = minim.loadSample("metal_crash2.mp3", 1024);
		metalCrash2.setGain(-8);
		earthquakes = minim.loadSample("earthquakes.mp3", 1024);
		earthquakes.setGain(-20);
		snap1 = minim.loadSample("snap1.wav", 1024);
		snap2 = minim.loadSample("snap2.wav", 1024);
		snap4 = minim.loadSample("snap4.wav", 1024);
		buttonClick = minim.loadSample("buttonClick.wav", 1024);
		lock = minim.loadSample("lock.wav", 4000);
		lock.setGain(-5);

		// DRAW&TEST and PLAY are both off at start, so this opens the intro and sets level to 0.
		setModel(level, title);

	}

	// interface
	public void getInterface() {
		smooth();

		controlP5 = new ControlP5(this);
		controlP5.setControlFont(font1);

		// radio button
		r = controlP5.addRadioButton("radioButton", (int) firstTogglePosition.x,
				(int) firstTogglePosition.y);

		// settings for radio button toggles
		r.setColorBackground(backgroundButton);

		r.setItemWidth(defaultButtonSize);
		r.setItemHeight(defaultButtonSize);
		r.setColorLabel(textColor);

		r.setItemsPerRow(1);
		r.setSpacingColumn(0);
		r.setSpacingRow(dy - defaultButtonSize);

		// Colours are HSB on 0-100, so color(40) is a grey and color(60, 100, 100) is a fully
		// saturated hue at 60 of 100.
		int color = color(40);
		int color1 = color(60, 100, 100);
		int color2 = color(50, 100, 100);
		int color3 = color(0, 100, 100);
		int color4 = color(30, 100, 100);
		int color5 = color(15, 100, 100);

		// Item indices used by getState in draw and applyForces: 0 nodes, 1 constraints, 2 add
		// bars, 3 remove bars, 4 push, 5 pull.
		addToRadioButton(r, "nodes", 1, color);
		addToRadioButton(r, "constraints", 1, color1);
		addToRadioButton(r, "add bars", 2, color2);
		addToRadioButton(r, "remove bars", 3, color3);
		addToRadioButton(r, "push", 4, color4);
		addToRadioButton(r, "pull", 5, color5);

		// t1 and t8 share a position. setModel shows t8 only on the intro and t1 only in the other
		// two modes.
		t1 = controlP5.addToggle(" gravity", firstTogglePosition.x,
				firstTogglePosition.y - dy, defaultButtonSize, defaultButtonSize);

		int color6 = color(0);
		t1.setColorLabel(textColor);
		t1.setColorBackground(backgroundButton);
		t1.setColorActive(color6);

		t6 = controlP5.addToggle(" forces", firstTogglePosition.x,
				firstTogglePosition.y + 4 * dy, defaultButtonSize, defaultButtonSize);
		int color7 = color(78, 100, 100);
		t6.setColorLabel(textColor);
		t6.setColorBackground(backgroundButton);
		t6.setColorActive(color7);

		t8 = controlP5.addToggle(" DRAW&TEST", firstTogglePosition.x,
				firstTogglePosition.y - dy, defaultButtonSize, defaultButtonSize);

		int color8 = color(30);
		t8.setColorLabel(textColor);
		t8.setColorBackground(backgroundButton);
		t8.setColorActive(color8);

		t9 = controlP5.addToggle(" PLAY", firstTogglePosition.x,
				firstTogglePosition.y, defaultButtonSize, defaultButtonSize);

		color = color(30);
		t9.setColorLabel(textColor);
		t9.setColorBackground(backgroundButton);
		t9.setColorActive(color8);

		t10 = controlP5.addToggle(" INTRO", secondTogglePosition.x,
				secondTogglePosition.y, defaultButtonSize, defaultButtonSize);
		int color10 = color(30);
		t10.setColorLabel(textColor);
		t10.setColorBackground(backgroundButton);
		t10.setColorActive(color10);
		t10.setVisible(false);

		// NEXT, RESET VIEW and RESET MODEL start hidden at a placeholder spot; setModel moves them
		// and shows them per mode.
		t11 = controlP5.addButton(" NEXT", 1.0f, 20, 20, defaultButtonSize,
				defaultButtonSize);
		t11.setColorLabel(textColor);
		t11.setColorBackground(backgroundButton);
		t11.setColorActive(color10);
		t11.setVisible(false);

		t12 = controlP5.addButton(" RESET VIEW", 1.0f, 20, 20, defaultButtonSize,
				defaultButtonSize);
		t12.setColorLabel(textColor);
		t12.setColorBackground(backgroundButton);
		t12.setColorActive(color10);
		t12.setVisible(false);

		t13 = controlP5.addButton(" RESET MODEL", 1.0f, 20, 20, defaultButtonSize,
				defaultButtonSize);
		t13.setColorLabel(textColor);
		t13.setColorBackground(backgroundButton);
		t13.setColorActive(color10);
		t13.setVisible(false);

		addcaptionLabel(t1);
		addcaptionLabel(t6);
		addcaptionLabel(t8);
		addcaptionLabel(t9);
		addcaptionLabel(t10);
		addcaptionLabel(t11);
		addcaptionLabel(t12);
		addcaptionLabel(t13);
		
		txt4 = controlP5.addTextlabel("txt4", "nBars", (int) firstTogglePosition.x,
				(int) (firstTogglePosition.y + 8 * dy));
		txt4.setVisible(true);
		txt4.setColorValue(textColor);

		txt5 = controlP5.addTextlabel("txt5", "nMinElements",
				(int) firstTogglePosition.x, (int) (firstTogglePosition.y + 9 * dy));
		txt5.setVisible(true);
		txt5.setColorValue(textColor);

		txt13 = controlP5.addTextlabel("txt13", "yourScore=",
				(int) firstTogglePosition.x, (int) (firstTogglePosition.y + 10 * dy));
		txt13.setVisible(false);
		txt13.setColorValue(color(90, 100, 100));

		txt7 = controlP5.addTextlabel("txt7", "",
				(int) firstTogglePosition.x, (int) (firstTogglePosition.y + 12 * dy));
		txt7.setVisible(true);
		txt7.setColorValue(textColor);

		txt8 = controlP5.addTextlabel("txt8", "", (int) (width * 0.14f),
				(int) (height * 0.87f));
		txt8.setVisible(true);
		txt8.setColorValue(color(90, 100, 100));

		txt10 = controlP5.addTextlabel("txt10",
				"TRY TO REMOVE AS MANY ELEMENTS\n\nAS POSSIBLE WITHOUT THE STRUCTURE COLLAPSING",
				(int) (width * 0.14f), (int) (height * 0.91f));
		txt10.setVisible(true);
		txt10.setColorValue(textColor);

		controlP5_2 = new ControlP5(this);
		controlP5_2.setControlFont(font2);
		txt1 = "- TOGGLE GRAVITY ON TO START SIMULATION\n\n";
		txt2 = "- TOGGLE GRAVITY OFF TO FREEZE THE MODEL\n\n";
		txt3 = "- PRESS ENTER TO RESET THE MODEL\n\n";
		txt11 = "- USE ARROW KEYS OR NEXT BUTTON TO CHANGE SKETCH\n\n";
		txt12 = "- DRAG WITH RIGHT BUTTON TO PAN LEFT TO ZOOM\n\n";

		controlP5_4 = new ControlP5(this);
		controlP5_4.setControlFont(font4);
		txt9 = controlP5.addTextlabel("", "", 55, 560);
		txt9.setVisible(true);
		txt9.setColorValue(textColor);

		controlP5_3 = new ControlP5(this);
		controlP5_3.setControlFont(font3);

		pushStyle();
		textAlign(LEFT, CENTER);

		gameTitle = controlP5_2.addTextlabel("", "CATASTROPHE",
				(int) (width * 0.14f), (int) (height * 0.045f));
		popStyle();
		gameTitle.setVisible(true);
		gameTitle.setColorValue(textColor);

		controlP5_5 = new ControlP5(this);
		controlP5_5.setControlFont(font5);
		gameTitle2 = controlP5_5.addTextlabel("", "", (int) (width * 0.14f),
				(int) (height * 0.87f));
		gameTitle2.setVisible(true);
		gameTitle2.setColorValue(textColor);

	}

	// created interface element sub-function (radio button)
	public void addToRadioButton(RadioButton r, String theName, int theValue,
			int colour) {
		// theValue is what the item reports to ControlP5; nodes and constraints both use 1. Modes
		// are chosen by item index, not by this value.
		Toggle t = r.addItem(theName, theValue);
		t.captionLabel().toUpperCase(true);
		t.setColorActive(colour);
		t.captionLabel().setColorBackground(color(255));
		t.captionLabel().style().moveMargin(5, 0, 0, 2);
	}

	// created interface element sub-function (toggle)
	public void addcaptionLabel(Toggle t) {
		t.captionLabel().toUpperCase(true);
		t.captionLabel().setColorBackground(color(255));
		t.captionLabel().style().moveMargin(-defaultButtonSize + 1, 0, 0, defaultButtonSize);
	}

	// created interface element sub-function (button)
	public void addcaptionLabel(Button b) {
		b.captionLabel().toUpperCase(true);
		b.captionLabel().setColorBackground(color(255));
		b.captionLabel().style().moveMargin(-1, 0, 0, defaultButtonSize - 5);
	}

	// function which restarts the model on the level specified with
	// integer "level"
	public void setModel(int level, String title) {

		// The two toggles select one of three modes. DRAW&TEST off and PLAY on loads a level from
		// files. DRAW&TEST on and PLAY off starts an empty editable model. Any other combination
		// shows the intro with level 0.
		if ((t8.value() == 0) & (t9.value() == 1)) {
			// PLAY mode: load the level from the .csv files

			iter = 1;
			startingTime = millis();

			metalNoise0StartTime = millis();
			metalNoise0TimeDiff = 0;
			pushStartTime = millis();
			pushTimeDiff = 0;
			metalCrashStartTime = millis();
			metalCrashTimeDiff = 0;
			earthquakes.stop();

			// Layout of info<level>.csv in PLAY mode: line 0 title, 1 minimum bars, 2 gravity, 3
			// drag, 5 maximum displacement, 6 and 7 the two break limits, 8 spring strength. Line
			// 4 is not read. Numeric lines are parsed as integers.
			infoTxt = loadStrings("info" + level + ".csv");
			String infoTitle = infoTxt[0];
			controlP5 = new ControlP5(this);
			txt8.setValue(infoTitle);
			minNumElements = PApplet.parseInt(infoTxt[1]);
			GRAVITY = PApplet.parseInt(infoTxt[2]);
			DRAG = PApplet.parseInt(infoTxt[3]);
			maxDisplacement = PApplet.parseInt(infoTxt[5]);
			STRETCHBREAK = PApplet.parseInt(infoTxt[6]);
			SQUASHBREAK = PApplet.parseInt(infoTxt[7]);
			SPRING_STRENGTH = PApplet.parseInt(infoTxt[8]);
			broken = false;
			largeDisplacement = false;
			txt7.setValue("");
			txt7.setColorValue(textColor);
			txt9.setColorValue(color(0));

			r.deactivateAll();
			r.setPosition(firstTogglePosition.x, firstTogglePosition.y - 2 * dy);
			r.getItem(0).setVisible(false);
			r.getItem(1).setVisible(false);

			t6.setState(false);
			t6.setPosition(firstTogglePosition.x, firstTogglePosition.y + 4 * dy);
			t8.setState(false);

			t1.setVisible(true);
			t1.setState(false);
			r.setVisible(true);
			t6.setVisible(true);
			t8.setVisible(false);
			t9.setVisible(false);

			t12.setVisible(true);
			t10.setPosition(secondTogglePosition.x, secondTogglePosition.y + dy);
			t10.setVisible(true);
			t11.setPosition(secondTogglePosition.x, secondTogglePosition.y);
			t11.setVisible(true);
			t12.setPosition(firstTogglePosition.x, firstTogglePosition.y + 5 * dy);
			t12.setVisible(true);
			t13.setPosition(firstTogglePosition.x, firstTogglePosition.y + 6 * dy);
			t13.setVisible(true);
			txt1 = "- TOGGLE GRAVITY ON TO START SIMULATION\n\n";
			txt2 = "- TOGGLE GRAVITY OFF TO FREEZE THE MODEL\n\n";
			txt3 = "- PRESS ENTER TO RESET THE MODEL\n\n";
			txt4.setVisible(true);
			txt5.setVisible(true);
			txt7.setVisible(true);
			txt8.setVisible(true);
			txt8.setColorValue(color(90, 100, 100));
			txt9.setVisible(true);
			txt10.setVisible(true);

			txt10
					.setValue("TRY TO REMOVE AS MANY ELEMENTS \n\nAS POSSIBLE WITHOUT THE STRUCTURE\n\nCOLLAPSING OR CREATING MECHANISMS");

			txt11 = "- USE ARROW KEYS OR NEXT BUTTON TO CHANGE SKETCH\n\n";
			txt12 = "- DRAG WITH RIGHT BUTTON TO PAN LEFT TO ZOOM\n\n";
			txt13.setVisible(true);
			gameTitle.setVisible(true);
			gameTitle2.setVisible(false);
			tipAlpha = 255;

			physics = new ParticleSystem(GRAVITY, DRAG);
			physics.setIntegrator(ParticleSystem.VERLET);

			coordTxt = loadStrings("Coord" + level + ".csv");
			coord = new float[coordTxt.length][2];

			edofTxt = loadStrings("EDOF" + level + ".csv");
			edof = new int[edofTxt.length][2];

			springLengthTxt = loadStrings("Length" + level + ".csv");
			springLength = new float[springLengthTxt.length];

			FixTxt = loadStrings("FIX" + level + ".csv");
			Fix = new int[FixTxt.length];

			weightsTxt = loadStrings("weights" + level + ".csv");
			weights = new float[weightsTxt.length];
			particles = new ArrayList();

			for (int k = 0; k < coordTxt.length; k++) {
				coord[k] = PApplet.parseFloat(split(coordTxt[k], ","));
			}

			for (int k = 0; k < edofTxt.length; k++) {
				edof[k] = PApplet.parseInt(split(edofTxt[k], ","));
			}

			for (int k = 0; k < springLengthTxt.length; k++) {
				springLength[k] = PApplet.parseFloat(springLengthTxt[k]);
			}

			for (int k = 0; k < FixTxt.length; k++) {
				Fix[k] = PApplet.parseInt(FixTxt[k]);
			}

			for (int k = 0; k < weightsTxt.length; k++) {
				weights[k] = PApplet.parseInt(weightsTxt[k]);
			}

			txt13.setValue("yourScore=" + str(0));
			txt4.setValue("nBars=" + str(springLength.length));
			recStresses = new float[springLength.length];
			// Counts the redundant bars: two restrained directions per fixed node plus one unknown
			// per bar, minus two equations per node. For 10 nodes, 3 fixed and 20 bars this gives
			// 6 + 20 - 20 = 6, so the target below is 20 - 6 = 14 bars.
			int isostatics = Fix.length * 2 + springLength.length - coord.length
					* 2;
			// minNumElements is set here for every level, so the value read from line 1 of the
			// info file is always replaced. Levels 3, 5 and 7 use fixed targets instead of the
			// count.
			if ((level != 3) & (level != 5) & (level != 7)) {
				minNumElements = springLength.length - isostatics;
			} else if (level == 3) {
				minNumElements = 260;
			} else if (level == 5) {
				minNumElements = 322;
			} else if (level == 7) {
				minNumElements = 350;
			}

			txt5.setValue("nMinBars=" + str(minNumElements));

			// Each Coord row must hold at least three values, x, y and z; the two-element rows
			// allocated above are replaced by the parsed arrays. x is shifted so that file x = 650
			// lands at width * 0.52, which is 998.4 on a 1920-wide window. y is flipped so that
			// file y = 100 lands 880 pixels down on a 980-high window, giving screen coordinates
			// with y growing downward.
			for (int n = 0; n < coord.length; n++) {
				particles.add(physics.makeParticle(weights[n], 1, coord[n][0]
						- 650 + width * 0.52f, height - coord[n][1], coord[n][2]));

				// Fix lists the indices of particles to pin. An index that matches no particle is
				// never used.
				for (int m = 0; m < FixTxt.length; m++) {
					if (Fix[m] == n) {
						physics.getParticle(n).makeFixed();

					}
				}

			}

			// Each EDOF row must hold at least three comma-separated integers. Columns 1 and 2 are
			// the particle indices of the bar's ends; column 0 is not read here. Row n takes its
			// rest length from line n of the Length file, so both files need the same number of
			// lines.
			for (int n = 0; n < edof.length; n++) {
				physics.makeSpring(physics.getParticle(edof[n][1]), physics
						.getParticle(edof[n][2]), SPRING_STRENGTH, SPRING_DAMPING,
						springLength[n]);
			}

			// Pull and push forces are made only after every particle exists, so entry i of both
			// lists belongs to particle i. The pull in applyForces and node deletion in draw rely
			// on that alignment.
			for (int n = 0; n < particles.size(); n++) {
				physics.makePull(physics.getParticle(n), PULL_STRENGTH,
						PULL_DAMPING);
				physics.makePush(physics.getParticle(n), PUSH_STRENGTH,
						PUSH_DAMPING, PUSH_SIZE);
			}
		} else if (!((t8.value() == 1) & (t9.value() == 0))) {
			// intro screen with the title structure
			zoomer.reset();
			zoomer.setZoomScale(defaultZoomScale);
			zoomer.setPanOffset(0, defaultPanY);
			startingTime = millis();
			earthquakes.trigger();
			// Level 0 is the intro structure. The arrow keys and NEXT cycle only between 1 and
			// maxlevel.
			level = 0;
			iter = 1;

			t1.setState(true);
			r.deactivateAll();
			t6.setState(false);
			t10.setState(false);

			t1.setVisible(false);
			r.setVisible(false);
			t6.setVisible(false);
			t8.setVisible(true);
			t9.setVisible(true);
			t10.setVisible(false);
			t11.setVisible(false);
			t12.setVisible(false);
			t13.setVisible(false);
			txt1 = "";
			txt2 = "";
			txt3 = "";
			txt4.setVisible(false);
			txt5.setVisible(false);
			txt7.setVisible(false);
			txt8.setVisible(false);
			txt9.setVisible(false);
			txt10.setVisible(false);
			txt11 = "";
			txt12 = "";
			txt13.setVisible(false);
			gameTitle.setVisible(false);
			gameTitle2.setVisible(true);

			// info0.csv uses a shorter layout than the level files: line 1 gravity, 2 drag, 3 and
			// 4 the break limits, 5 spring strength.
			infoTxt = loadStrings("info" + level + ".csv");// now it is the first
			// of the txt files
			// that
			// you can find in the
			// /data folder
			controlP5 = new ControlP5(this);

			GRAVITY = PApplet.parseInt(infoTxt[1]);
			DRAG = PApplet.parseInt(infoTxt[2]);
			STRETCHBREAK = PApplet.parseInt(infoTxt[3]);
			SQUASHBREAK = PApplet.parseInt(infoTxt[4]);
			SPRING_STRENGTH = PApplet.parseInt(infoTxt[5]);

			physics = new ParticleSystem(GRAVITY, DRAG);
			physics.setIntegrator(ParticleSystem.VERLET);

			coordTxt = loadStrings("Coord" + level + ".csv");
			coord = new float[coordTxt.length][2];

			edofTxt = loadStrings("EDOF" + level + ".csv");
			edof = new int[edofTxt.length][2];

			springLengthTxt = loadStrings("Length" + level + ".csv");
			springLength = new float[springLengthTxt.length];

			FixTxt = loadStrings("FIX" + level + ".csv");
			Fix = new int[FixTxt.length];

			weightsTxt = loadStrings("weights" + level + ".csv");
			weights = new float[weightsTxt.length];
			particles = new ArrayList();

			for (int n = 0; n < coordTxt.length; n++) {
				coord[n] = PApplet.parseFloat(split(coordTxt[n], ","));
			}

			for (int n = 0; n < edofTxt.length; n++) {
				edof[n] = PApplet.parseInt(split(edofTxt[n], ","));
			}

			for (int n = 0; n < springLengthTxt.length; n++) {
				springLength[n] = PApplet.parseFloat(springLengthTxt[n]);
			}

			for (int n = 0; n < FixTxt.length; n++) {
				Fix[n] = PApplet.parseInt(FixTxt[n]);
			}

			for (int n = 0; n < weightsTxt.length; n++) {
				weights[n] = PApplet.parseInt(weightsTxt[n]);
			}

			for (int n = 0; n < coord.length; n++) {
				particles.add(physics.makeParticle(weights[n], 1, coord[n][0]
						- 650 + width * 0.52f, height - coord[n][1],
						coord[n][2]));

				for (int m = 0; m < FixTxt.length; m++) {
					if (Fix[m] == n) {
						physics.getParticle(n).makeFixed();

					}
				}

			}

			for (int n = 0; n < edof.length; n++) {
				physics.makeSpring(physics.getParticle(edof[n][1]), physics
						.getParticle(edof[n][2]), SPRING_STRENGTH, SPRING_DAMPING,
						springLength[n]);
			}

			for (int n = 0; n < particles.size(); n++) {
				physics.makePull(physics.getParticle(n), PULL_STRENGTH,
						PULL_DAMPING);
				physics.makePush(physics.getParticle(n), PUSH_STRENGTH,
						PUSH_DAMPING, PUSH_SIZE);
			}

			// The title structure lives in its own system with unit masses. It keeps the
			// constructor's Runge-Kutta integrator because setIntegrator is not called on it.
			physics2 = new ParticleSystem(GRAVITY, DRAG);

			coordTxtTitle = loadStrings("CoordTitle.csv");
			coordTitle = new float[coordTxtTitle.length][2];

			edofTxtTitle = loadStrings("EDOFTitle.csv");
			edofTitle = new int[edofTxtTitle.length][2];

			springLengthTxtTitle = loadStrings("LengthTitle.csv");
			springLengthTitle = new float[springLengthTxtTitle.length];

			FixTxtTitle = loadStrings("FIXTitle.csv");
			FixTitle = new int[FixTxtTitle.length];

			for (int n = 0; n < coordTxtTitle.length; n++) {
				coordTitle[n] = PApplet.parseFloat(split(coordTxtTitle[n], ","));
			}

			for (int n = 0; n < edofTxtTitle.length; n++) {
				edofTitle[n] = PApplet.parseInt(split(edofTxtTitle[n], ","));
			}

			for (int n = 0; n < springLengthTxtTitle.length; n++) {
				springLengthTitle[n] = PApplet.parseFloat(springLengthTxtTitle[n]);
			}

			for (int n = 0; n < FixTxtTitle.length; n++) {
				FixTitle[n] = PApplet.parseInt(FixTxtTitle[n]);
			}

			particlesTitle = new ArrayList();

			for (int n = 0; n < coordTitle.length; n++) {
				// Title coordinates get only the y flip, not the horizontal shift applied to level
				// files.
				particlesTitle.add(physics2.makeParticle(1, 1, coordTitle[n][0],
						height - coordTitle[n][1], coordTitle[n][2]));

				for (int m = 0; m < FixTxtTitle.length; m++) {
					if (FixTitle[m] == n) {
						physics2.getParticle(n).makeFixed();
					}
				}

			}

			for (int n = 0; n < edofTitle.length; n++) {
				physics2.makeSpring(physics2.getParticle(edofTitle[n][1]), physics2
						.getParticle(edofTitle[n][2]), SPRING_STRENGTH,
						SPRING_DAMPING, springLengthTitle[n]);
			}

		} else {
			// DRAW & TEST mode: start with an empty model
			iter = 1;

			startingTime = millis();

			metalNoise0StartTime = millis();
			metalNoise0TimeDiff = 0;
			pushStartTime = millis();
			pushTimeDiff = 0;
			metalCrashStartTime = millis();
			metalCrashTimeDiff = 0;
			earthquakes.stop();

			broken = false;
			largeDisplacement = false;
			t1.setState(false);
			r.deactivateAll();

			r.setPosition(firstTogglePosition.x, firstTogglePosition.y);
			r.getItem(0).setVisible(true);
			r.getItem(1).setVisible(true);
			t6.setState(false);
			t9.setState(false);
			t10.setState(false);
			t10.setPosition(secondTogglePosition.x, secondTogglePosition.y);

			t1.setVisible(true);
			r.setVisible(true);
			t6.setVisible(true);
			t6.setPosition(firstTogglePosition.x, firstTogglePosition.y + 6 * dy);
			t8.setVisible(false);
			t9.setVisible(false);
			t10.setVisible(true);
			t12.setVisible(true);
			t12.setPosition(firstTogglePosition.x, firstTogglePosition.y + 7
					* dy);
			t12.setVisible(true);
			t13.setPosition(firstTogglePosition.x, firstTogglePosition.y + 8
					* dy);
			t13.setVisible(true);

			txt1 = "- TOGGLE GRAVITY ON TO START SIMULATION\n\n";
			txt2 = "- TOGGLE GRAVITY OFF TO FREEZE THE MODEL\n\n";
			txt3 = "- PRESS ENTER TO RESET THE MODEL\n\n";
			txt4.setVisible(false);
			txt5.setVisible(false);
			txt7.setVisible(true);
			txt8.setVisible(true);
			txt8.setValue("DRAW & TEST");
			txt9.setVisible(false);
			txt10.setVisible(true);
			txt11 = "- USE ARROW KEYS OR NEXT BUTTON TO CHANGE SKETCH\n\n";
			txt12 = "- DRAG WITH RIGHT BUTTON TO PAN LEFT TO ZOOM\n\n";
			txt10
					.setValue("CREATE YOUR OWN STRUCTURE BY ADDING\n\nNODES  AND  BARS. TEST  IT  WITH GRAVITY\n\nPUSH  AND  PULL  TO  SEE HOW IT BEHAVES ");
			txt13.setVisible(false);
			gameTitle.setVisible(true);
			gameTitle2.setVisible(false);

			pushStyle();

			colorMode(RGB, 255.0f);
			background(255);

			popStyle();

			physics = new ParticleSystem(GRAVITY, DRAG);
			physics.setIntegrator(ParticleSystem.VERLET);

			particles = new ArrayList();
			recStresses = new float[0];

		}

	}

	// functions with keyboard interaction (reset and jump to next example)
	public void keyPressed() {

		if (key == '\n') {
			for (int i = 0; i < physics.numberOfParticles(); i++) {
				p = physics.getParticle(i);
				if (p.isFree()) {
					p.reset();
				}
			}

			r.deactivateAll();
			t6.setState(false);
			setModel(level, title);
		}

		if (key == CODED) {
			if ((keyCode == UP) | (keyCode == RIGHT)) {
				// Levels wrap: going past maxlevel returns to 1, and going below 1 jumps to
				// maxlevel.
				if (level < maxlevel) {
					level = level + 1;
					txt7.setValue("");
					setModel(level, title);
					zoomer.reset();
					zoomer.setZoomScale(defaultZoomScale);
					zoomer.setPanOffset(0, defaultPanY);

				} else {
					level = 1;
					txt7.setValue("");
					setModel(level, title);
					zoomer.reset();
					zoomer.setZoomScale(defaultZoomScale);
					zoomer.setPanOffset(0, defaultPanY);
				}
			}

			if ((keyCode == DOWN) | (keyCode == LEFT)) {
				if (level > 1) {
					level = level - 1;
					txt7.setValue("");
					setModel(level, title);
					zoomer.reset();
					zoomer.setZoomScale(defaultZoomScale);
					zoomer.setPanOffset(0, defaultPanY);

				} else {
					level = maxlevel;
					txt7.setValue("");
					setModel(level, title);
					zoomer.reset();
					zoomer.setZoomScale(defaultZoomScale);
					zoomer.setPanOffset(0, defaultPanY);
				}
			}
		}
		// 'n' pauses the draw loop and 'l' resumes it.
		if (key == 'n') {
			noLoop();
		}

		if (key == 'l') {
			loop();
		}

	}

	public void mousePressed() {

		// Pressing the gravity toggle clears any active tool.
		if (t1.isMousePressed()) {
			r.deactivateAll();
		}
		if (mouseButton == LEFT) {

			// Only clicks left of the right panel (82% of the width) pick a node. When a node is
			// within PICKDISTANCE, locked keeps that node targeted through the drag, because
			// mouseDragged does not update the index while locked.
			if ((physics.numberOfParticles() > 0) && (mouseX < width * 0.82f)) {
				locked = true;

				closestParticleIndex = physics
						.getClosest2PArticles(mousePos);
				closestPos = physics.getParticle(closestParticleIndex[0])
						.position();
				if (r.getState(4) != true) {
					if (dist(closestPos.x(), closestPos.y(), mousePos.x,
							mousePos.y) < PICKDISTANCE) {
						applyForce = true;
					} else {
						applyForce = false;
					}
				} else {
					// In push mode the force applies wherever the mouse is, and the target follows
					// the mouse during the drag.
					locked = false;
					applyForce = true;
				}
			}

			if ((mouseButton == RIGHT) && (mouseX < width * 0.82f)) {
				closestParticleIndex = physics
						.getClosest2PArticles(mousePos);
				closestPos = physics.getParticle(closestParticleIndex[0])
						.position();
				locked = false;
				applyForce = false;
			}

			done = false;
		}

		// if next button is pressed
		if (t11.isMousePressed()) {
			if (level < maxlevel) {
				level = level + 1;
				txt7.setValue("");
				setModel(level, title);
				zoomer.reset();
				zoomer.setZoomScale(defaultZoomScale);
				zoomer.setPanOffset(0, defaultPanY);

			} else {
				level = 1;
				txt7.setValue("");
				setModel(level, title);
				zoomer.reset();
				zoomer.setZoomScale(defaultZoomScale);
				zoomer.setPanOffset(0, defaultPanY);
			}
		}

		// if reset view button is pressed
		if (t12.isMousePressed()) {
			zoomer.reset();
			zoomer.setZoomScale(defaultZoomScale);
			zoomer.setPanOffset(0, defaultPanY);

		}

		// if reset model button is pressed
		if (t13.isMousePressed()) {
			for (int i = 0; i < physics.numberOfParticles(); i++) {
				p = physics.getParticle(i);
				if (p.isFree()) {
					p.reset();
				}
			}
			r.deactivateAll();
			t6.setState(false);

			setModel(level, title);
		}

		// if any button is pressed play buttonclick sound
		if (t1.isMousePressed() | t6.isMousePressed() | t8.isMousePressed()
				| t9.isMousePressed() | t10.isMousePressed()
				| t11.isMousePressed() | t12.isMousePressed()
				| t13.isMousePressed() && (mouseX > width * 0.82f)) {
			buttonClick.trigger();
		}

	}

	public void mouseDragged() {

		// While locked, the picked node stays the same; otherwise the closest node is picked again
		// as the mouse moves.
		if ((physics.numberOfParticles() > 0) && (locked != true)) {
			closestParticleIndex = physics
					.getClosest2PArticles(mousePos);
			closestPos = physics.getParticle(closestParticleIndex[0])
					.position();
		}
		dragged = true;
	}

	public void mouseClicked() {

		clicked = true;

	}

	public void mouseReleased() {

		// The release sound plays only when a pull was actually applied.
		if ((r.getState(5) & applyForce)) {
			// The stereo pan follows the mouse: x = 480 on a 1920-wide window gives -0.5.
			boing2.setPan(map(mouseX, 0, width, -1, 1));
			boing2.trigger();
		}

		dragged = false;
		locked = false;
		applyForce = false;

		released = true;

	}

	public void draw() {

		stroke(0);
		strokeWeight(2);
		pushStyle();
		colorMode(RGB, 255.0f);
		background(255);
		popStyle();
		// Pick radii shrink as zoom grows, so they stay about the same size on screen. At zoom 4
		// PICKDISTANCE is 15 / 2 = 7.5. PICKDISTANCE2 is 20 / sqrt(5), about 8.9, at zoom 1 and 20
		// / 10 = 2 at zoom 20.
		PICKDISTANCE = 15 / sqrt((float) zoomer.getZoomScale());
		PICKDISTANCE2 = 20 / sqrt((float) zoomer.getZoomScale() * 5);

		// sf divides forces before they are drawn as arrows; level 7 uses a larger divisor and so
		// gets shorter arrows.
		if (level != 7) {
			sf = 650;
		} else {
			sf = 1200;
		}

		// setModel resets iter to 1, so this block reloads the model once after the toggle turns
		// on. The first frame raises iter to 2 and runs setModel, which puts it back to 1. The
		// extra increment then leaves it at 2, so later frames only count upward past 2.
		if (t8.value() == 1) {
			tipAlpha = 255;
			iter = iter + 1;
			if (iter == 2) {
				setModel(level, title);
				zoomer.reset();
				zoomer.setZoomScale(defaultZoomScale);
				zoomer.setPanOffset(0, defaultPanY);

				iter = iter + 1;
			}

		}
		// While PLAY stays on, gravity is switched on again every frame.
		if (t9.value() == 1) {
			tipAlpha = 255;
			t1.setState(true);
			iter = iter + 1;
			if (iter == 2) {
				setModel(level, title);
				zoomer.reset();
				zoomer.setZoomScale(defaultZoomScale);
				zoomer.setPanOffset(0, defaultPanY);

				iter = iter + 1;
			}
		}

		if ((t1.value() == 1) && (physics.numberOfSprings() > 0)) {

			if (((t8.value() == 0) | (t9.value() == 1))) {
				// oldPosition is written only when a particle is made, and the VERLET integrator
				// leaves it untouched, so this measures travel from the start position. Only
				// movement in +x or +y (downward on screen) beyond maxDisplacement counts.
				for (int i = 0; i < coord.length; i++) {
					if (physics.getParticle(i).position().x()
							- physics.getParticle(i).oldPosition().x() > maxDisplacement
							|| physics.getParticle(i).position().y()
									- physics.getParticle(i).oldPosition().y() > maxDisplacement) {
						largeDisplacement = true;
					}

				}
			} else if (((t8.value() == 1) | (t9.value() == 0))) {
				// In DRAW&TEST maxDisplacement is never set, so it keeps the value of the last
				// loaded level, or 0 if none was loaded.
				for (int i = 0; i < physics.numberOfParticles(); i++) {
					if (physics.getParticle(i).position().x()
							- physics.getParticle(i).oldPosition().x() > maxDisplacement
							|| physics.getParticle(i).position().y()
									- physics.getParticle(i).oldPosition().y() > maxDisplacement) {
						largeDisplacement = true;
					}
				}
			}

			if ((t8.value() == 1) | (t9.value() == 1)) {
				// recStresses holds the stresses stored while drawing the previous frame, one slot
				// per spring that existed then, so this check runs one frame behind the tick
				// below. A fresh DRAW&TEST model has an empty array and skips the check.
				if (recStresses.length > 0) {
					for (int i = 0; i < physics.numberOfSprings(); i++) {

						if ((physics.getSpring(i)).isOn()) {
							if ((recStresses[i] >= STRETCHBREAK)
									| (recStresses[i] < -SQUASHBREAK)) {
								brokenSpring = i;
							}

						}
					}

					// The collapse message needs both a broken bar and a large displacement. A
					// break alone only sets broken, which stops the score from updating.
					if ((max(recStresses) >= STRETCHBREAK)
							| (min(recStresses) < -SQUASHBREAK)) {
						broken = true;
						if (largeDisplacement) {
							metalCrashTimeDiff = millis() - metalCrashStartTime;
							// Limits the crash sound to one trigger every 300 ms.
							if (metalCrashTimeDiff > 300) {
								metalCrash1.setPan(map(physics.getSpring(
										brokenSpring).getOneEnd().position().x(),
										0, width, -1, 1));
								metalCrash1.trigger();
								metalCrashStartTime = millis();
							}

							txt7.setValue("COLLAPSED!!!");
							txt7.setColorValue(color(0, 100, 100));
						}
					}
				}
			}

		}

		// INTRO clears both mode toggles, so setModel falls into the intro branch.
		if (t10.value() == 1) {
			t8.setState(false);
			t9.setState(false);
			txt7.setValue("");

			setModel(level, title);

		}

		zoomer.allowPanButton(true);
		zoomer.allowZoomButton(true);

		pushMatrix();
		zoomer.transform();
		// Mouse position in model coordinates after zoom and pan. Physics and picking use this,
		// while the panel tests on mouseX stay in screen pixels.
		mousePos = zoomer.getMouseCoord();

		// The physics advances only while gravity is on; turning it off freezes every node in
		// place.
		if (PApplet.parseInt(t1.value()) == 1) {
			// enable gravity
			physics.tick(timeStep);
			txt1 = "- TOGGLE GRAVITY ON TO START SIMULATION\n\n";
			txt2 = "- TOGGLE GRAVITY OFF TO FREEZE THE MODEL\n\n";
			if (t8.value() == 1) {
			}
		}

		// if nodes mode is active
		if (r.getState(0) == true) {
			// Zoom is disabled here because the left button creates nodes.
			zoomer.allowPanButton(true);
			zoomer.allowZoomButton(false);
			txt1 = "- USE MOUSE LEFT BUTTON TO CREATE NODES\n\n";
			txt2 = "- USE MOUSE RIGHT BUTTON TO DELETE NODES\n\n";

			pushMatrix();
			closestParticleIndex = physics
					.getClosest2PArticles(mousePos);
			// Only the central drawing area between 12% and 82% of the width reacts, so clicks on
			// the side panels neither add nor delete nodes.
			if ((mouseX < width * 0.82f) & (mouseX > width * 0.12f)) {
				// released is true for one frame after the button goes up (it is cleared at the
				// end of draw), so each click adds at most one node.
				if ((released == true) & (mouseButton == LEFT)) {
					// gridStep is 1000 / 50 = 20 world units. A click at x = 347 snaps to 20 *
					// round(17.35) = 340.
					gridStep = gridSize / gridDivisionMinor;
					int gx = gridStep * round(mousePos.x / gridStep);
					int gy = gridStep * round(mousePos.y / gridStep);
					p = physics.makeParticle(1, 1, gx, gy, 0);
					physics.makePull(p, PULL_STRENGTH, PULL_DAMPING);
					physics.makePush(p, PUSH_STRENGTH, PUSH_DAMPING, PUSH_SIZE);
					snap2.setPan(map(mouseX, 0, width, -1, 1));
					snap2.trigger();
				}

				if ((released == true) & (mouseButton == RIGHT)) {
					if (physics.numberOfParticles() > 0) {
						closestPos = physics.getParticle(
								closestParticleIndex[0]).position();
						p = physics.getParticle(closestParticleIndex[0]);

						// A node is deleted only within 50 world units of the mouse. Its push and
						// pull are removed at the particle's own index, which keeps the lists
						// aligned. Its bars are dropped later in draw, because removeParticle
						// marks it dead.
						if ((dist(p.position().x(), p.position().y(), mousePos.x,
								mousePos.y) < 50)) {
							physics.removePush(closestParticleIndex[0]);
							physics.removePull(closestParticleIndex[0]);
							physics.removeParticle(p);
						}
					}
				}
			}

			popMatrix();
		}

		// constraints mode is active (draw and test only)
		if (t8.value() == 1 && r.getState(1) == true) {
			txt1 = "- USE MOUSE LEFT BUTTON TO FIX A NODE\n\n";
			txt2 = "- USE MOUSE RIGHT BUTTON TO RELEASE A NODE\n\n";

			// This runs every frame while the button is held, so the lock sound repeats for as
			// long as it is pressed near a node.
			if (mousePressed) {
				if (physics.numberOfParticles() > 0) {
					closestParticleIndex = physics
							.getClosest2PArticles(mousePos);
					closestPos = physics.getParticle(closestParticleIndex[0])
							.position();
					p = physics.getParticle(closestParticleIndex[0]);

					if ((dist(p.position().x(), p.position().y(), mousePos.x,
							mousePos.y) < 50)
							& (mouseButton == LEFT)) {
						stroke(90, 100, 100);
						ellipse(closestPos.x(), closestPos.y(), 20, 20);
						p.makeFixed();
						lock.trigger();
					}

					if ((dist(p.position().x(), p.position().y(), mousePos.x,
							mousePos.y) < 50)
							& (mouseButton == RIGHT)) {
						stroke(90, 100, 100);
						ellipse(closestPos.x(), closestPos.y(), 20, 20);

						p.makeFree();
						lock.setPan(map(mouseX, 0, width, -1, 1));
						lock.trigger();
					}
				}
			}
		}

		// add bars mode is active
		if (r.getState(2) == true) {
			zoomer.allowPanButton(false);
			zoomer.allowZoomButton(false);
			txt1 = "- PICK TWO NODES TO ADD AN ELEMENT\n\n";
			txt2 = "- SOME ELEMENTS ARE IMPORTANT OTHERS LESS\n\n";

			if (physics.numberOfParticles() > 1) {

				if (mousePressed) {

					if (p1Picked == false) {
						closestParticleIndex = physics.getClosest2PArticles(mousePos);
						p1 = physics.getParticle(closestParticleIndex[0]);
						// The first node must be within 20 world units when the button goes down.
						// The second is taken on release and must sit at a different position,
						// also within 20.
						if (dist(p1.position().x(), p1.position().y(),
								mousePos.x, mousePos.y) < 20) {

							p1Picked = true;
						} else {
							p1Picked = false;
						}
						p2 = physics.getParticle(closestParticleIndex[0]);

						if (((p2.position().x() != p1.position().x()) || (p2
								.position().y() != p1.position().y()))
								&& (dist(p2.position().x(), p2.position().y(),
										mousePos.x, mousePos.y) < 20)) {
							p2Picked = true;
						}

					}

					if (p1Picked == true) {
						closestParticleIndex = physics
								.getClosest2PArticles(mousePos);
						hoverParticle = physics.getParticle(closestParticleIndex[0]);
						textFont(myFont1);
						fill(80, 100, 100);
						text("2", hoverParticle.position().x(), hoverParticle.position()
								.y() - 10);
						stroke(80, 100, 100);
						ellipse(hoverParticle.position().x(), hoverParticle.position()
								.y(), 10, 10);
					}

				}

				if ((released == true && p1Picked) == true) {
					closestParticleIndex = physics
							.getClosest2PArticles(mousePos);
					p2 = physics.getParticle(closestParticleIndex[0]);

					if (((p2.position().x() != p1.position().x()) || (p2
							.position().y() != p1.position().y()))
							&& (dist(p2.position().x(), p2.position().y(), mousePos.x,
									mousePos.y) < 20)) {
						p2Picked = true;
					}

				}
				if (p1Picked) {

					textFont(myFont1);
					fill(80, 100, 100);
					text("1", p1.position().x(), p1.position().y() - 10);
					stroke(80, 100, 100);
					ellipse(p1.position().x(), p1.position().y(), 10, 10);
				}

				if ((p1Picked && p2Picked && released) == true) {
					// The rest length is the current distance, so a new bar starts with zero
					// stress.
					distance = (p1.position().distanceTo(p2.position()));
					physics.makeSpring(p1, p2, SPRING_STRENGTH, SPRING_DAMPING, distance);
					snap4.trigger();
					p1Picked = false;
					p2Picked = false;
				}

			}

		}

		// remove mode is active
		if (r.getState(3) == true) {
			txt1 = "- PICK THE MIDDLE OF AN ELEMENT TO DELETE IT\n\n";
			txt2 = "- TRY TO DELETE ELEMENTS UNTIL THE STRUCTURE COLLAPSES\n\n";
			for (int i = 0; i < physics.numberOfSprings(); i++) {
				Spring spring = physics.getSpring(i);
				if (spring.isOn()) {
					Vector3D mouse = new Vector3D(mousePos.x, mousePos.y, 0);
					// Only the 7 inner points of each bar are tested, not its ends, so hovering
					// over a node does not select the bars meeting there.
					Vector3D[] points = spring.getPoints(nSpringDivision);
					for (int k = 0; k < nPointsOnSpring; k++) {
						distancesOnSpring[k] = points[k].distanceTo(mouse);
					}
					distance = min(distancesOnSpring);
					if (distance < PICKDISTANCE2) {
						strokeWeight(6 / (sqrt((float) zoomer.getZoomScale()) / 2));
						stroke(10, 100, 100);
						line(physics.getSpring(i).getOneEnd().position().x(),
								physics.getSpring(i).getOneEnd().position().y(),
								physics.getSpring(i).getTheOtherEnd().position()
										.x(),
								physics.getSpring(i).getTheOtherEnd().position()
										.y());
						strokeWeight(2);

						// done is cleared on each mouse press, so one press removes at most one
						// bar even if the button is held over several.
						if ((mousePressed && (done == false))) {
							done = true;
							physics.removeSpring(i);

							txt4.setValue("nBars=" + str(physics.numberOfSprings()));
							if ((broken == false)) {
								// The score is the number of bars removed from the loaded level.
								// It stops updating once a bar has broken.
								txt13.setValue("yourScore=" + str(springLength.length - physics.numberOfSprings()));

							}
							snap1.setPan(map(mouseX, 0, width, -1, 1));
							snap1.trigger();
						}
					}
				}
			}
		}

		// push mode is active
		if (r.getState(4) == true) {

			// Push and pull switch gravity on every frame they are selected, so the model keeps
			// simulating while they are in use.
			t1.setState(true);
			txt1 = "- DRAG WITH LEFT BUTTON TO PUSH ONE NODE AT TIME\n\n";
			txt2 = "- CLICK RESET VIEW TO GO BACK TO STARTING VIEW\n\n";

			if (applyForce) {
				zoomer.allowPanButton(false);
				zoomer.allowZoomButton(false);
				stroke(90, 100, 100);
				closestPos = physics.getParticle(closestParticleIndex[0])
						.position();

				fill(20);
				ellipse(mousePos.x, mousePos.y, 2 * PUSH_SIZE, 2 * PUSH_SIZE);
				// hit arms the push sound once the node is more than 2 * PUSH_SIZE from the mouse.
				// The sound then plays when the circle comes within PUSH_SIZE during a drag, at
				// most once every 200 ms.
				if (dist(closestPos.x(), closestPos.y(), mousePos.x, mousePos.y) > 2 * PUSH_SIZE) {
					hit = true;
				}
				if ((dist(closestPos.x(), closestPos.y(), mousePos.x, mousePos.y) < PUSH_SIZE) & dragged & hit) {

					pushTimeDiff = millis() - pushStartTime;
					if (pushTimeDiff > 200) {
						push.setPan(map(mouseX, 0, width, -1, 1));
						push.trigger();
						hit = false;
						pushStartTime = millis();
					}

				}
			} else {
				zoomer.allowZoomButton(true);
				zoomer.allowPanButton(true);

			}

		}

		// pull mode is active
		if (r.getState(5) == true) {

			t1.setState(true);
			txt1 = "- DRAG WITH LEFT BUTTON TO PULL ONE NODE AT TIME\n\n";
			txt2 = "- CLICK RESET VIEW TO GO BACK TO STARTING VIEW\n\n";

			noFill();

			if (applyForce) {
				zoomer.allowPanButton(false);
				zoomer.allowZoomButton(false);
				closestPos = physics.getParticle(closestParticleIndex[0])
						.position();
				PullClosest pull = physics.getPull(closestParticleIndex[0]);
				stroke(90, 100, 100);

				ellipse(closestPos.x(), closestPos.y(), 20, 20);
				strokeWeight(3);
				// The arrow runs from the node along the pull force divided by sf. The head lines
				// end at 0.8 of its length, offset sideways by 0.1 of it. For fx = 100, fy = 0
				// they end at (80, 10) and (80, -10) relative to the node.
				if (pull.netForce != null) {
					float fx = pull.netForce.x() / sf;
					float fy = pull.netForce.y() / sf;
					float tipX = fx + closestPos.x();
					float tipY = fy + closestPos.y();
					line(closestPos.x(), closestPos.y(), tipX, tipY);
					line(tipX, tipY, 0.8f * fx + closestPos.x() - 0.1f * fy,
							0.8f * fy + closestPos.y() + 0.1f * fx);
					line(tipX, tipY, 0.8f * fx + closestPos.x() + 0.1f * fy,
							0.8f * fy + closestPos.y() - 0.1f * fx);
				}
			} else {
				zoomer.allowZoomButton(true);
				zoomer.allowPanButton(true);

			}

		}

		strokeWeight(2);
		stroke(0);

		// Rebuilt every frame with one slot per spring; slots of springs skipped below stay 0.
		recStresses = new float[physics.numberOfSprings()];

		for (int i = 0; i < physics.numberOfSprings(); i++) {

			Spring spring = physics.getSpring(i);
			// A spring whose end was deleted in nodes mode is dropped here. removeParticle only
			// marks the particle dead, and this check is what takes its bars out of the system.
			if (spring.isOn() & (spring.getOneEnd().dead == false)
					&& (spring.getTheOtherEnd().dead == false)) {
				float stress = spring.stress;
				recStresses[i] = stress;
				// stress is positive when a bar is shorter than its rest length and negative when
				// it is longer (see Spring.apply). So positive stress is checked against
				// STRETCHBREAK and negative stress against SQUASHBREAK. With strength 60000 and
				// rest length 100, a bar squeezed to 98 carries 120000 and breaks at a limit of
				// 100000.
				if ((stress > STRETCHBREAK) | (stress < -SQUASHBREAK)) {

					// Breaking detaches the bar from its first node. A new free particle with
					// weight 0.5 takes that node's place on this spring only. It gets its own pull
					// and push straight away, so entry i of those lists still belongs to particle
					// i.
					p = physics.makeParticle(1, 0.5f, spring.getOneEnd().position
							.x(), spring.getOneEnd().position.y(), spring
							.getOneEnd().position.z());
					physics.makePull(p, PULL_STRENGTH, PULL_DAMPING);
					physics.makePush(p, PUSH_STRENGTH, PUSH_DAMPING, PUSH_SIZE);
					spring.setA(p);
					noStroke();
					fill(random(17, 17), 100, 100);
					ellipse(spring.getOneEnd().position.x, spring.getOneEnd().position.y, 40, 40);

				} else {
					if (PApplet.parseInt(t6.value()) == 1) {
						// Maps stress to a hue on the 0-100 HSB scale. Zero stress gives 37, -4625
						// or less gives 0, and 2875 or more gives 60, matching the 60-hue legend
						// strip drawn below.
						stroke(constrain(37 + stress * 0.008f, 0, 60), 100, 100);
					}
					line(spring.getOneEnd().position().x(), spring.getOneEnd()
							.position().y(), spring.getTheOtherEnd().position()
							.x(), spring.getTheOtherEnd().position().y());
				}
			} else {
				physics.removeSpring(i--);
			}

		}

		fill(100);
		for (int i = 0; i < physics.numberOfParticles(); i++) {

			stroke(40);
			strokeWeight(2);

			p = physics.getParticle(i);

			ellipse(p.position().x(), p.position().y(), 5, 5);

			if (((PApplet.parseInt(t6.value()) == 1) & p.isFixed()) == true) {
				stroke(0);
				strokeWeight(3);
				// Shows the reaction at a fixed node as separate horizontal and vertical arrows,
				// negated and divided by sf. netForce holds the sum of spring forces on the node
				// from the last applyForces call.
				float fx = -p.netForce.x() / sf;
				float fy = -p.netForce.y() / sf;

				float tipX = fx + p.position().x();
				float tipY = fy + p.position().y();

				line(p.position().x(), p.position().y(), tipX, p.position().y());
				line(tipX, p.position().y(), 0.8f * fx + p.position().x(),
						0.2f * fx + p.position().y());
				line(tipX, p.position().y(), 0.8f * fx + p.position().x(),
						-0.2f * fx + p.position().y());
				line(p.position().x(), p.position().y(), p.position().x(), tipY);
				line(p.position().x(), tipY, 0.2f * fy + p.position().x(),
						0.8f * fy + p.position().y());
				line(p.position().x(), tipY, -0.2f * fy + p.position().x(),
						0.8f * fy + p.position().y());

			}

			// Only positive velocity components count, that is motion to the right or downward.
			// The random factor spaces the noise 2 to 5 seconds apart.
			if ((p.velocity.x() > minSoundVelocity)
					| (p.velocity.y() > minSoundVelocity)) {
				metalNoise0TimeDiff = millis() - metalNoise0StartTime;
				if (metalNoise0TimeDiff > 5000 * random(0.4f, 1)) {
					metalNoise0.setPan(map(p.position.x(), 0, width, -1, 1));
					metalNoise0.trigger();
					metalNoise0StartTime = millis();
				}

			}
		}

		// Fixed nodes get a support triangle only in DRAW&TEST or PLAY.
		if (((t8.value() == 1) | (t9.value() == 1))
				&& (physics.numberOfParticles() > 0)) {
			for (int i = 0; i < physics.numberOfParticles(); i++) {
				p = physics.getParticle(i);
				if (physics.getParticle(i).isFixed() == true) {
					fill(0);
					stroke(0);
					triangle(p.position().x(), p.position().y(), (p
							.position().x()) + 6, (p.position().y()) + 7, (p
							.position().x()) - 6, (p.position().y()) + 7);
				}
			}
		}

		// earthquakes
		if (((t8.value() == 0) & (t9.value() == 0))) {
			tipAlpha = 0;

			// Whole tenths of a second since startingTime. (millis - startingTime) / 100 is
			// integer division, so 12345 ms gives 123 and then 12.3.
			float seconds = round((millis() - startingTime) / 100) / 10f;
			int debrisCount = 20;
			// After 90 seconds the intro is rebuilt, which also resets startingTime.
			if (seconds > 90) {
				setModel(level, title);
			}
			// seconds keeps the same tenth over several frames, so the modulo tests can be true on
			// consecutive frames, and also at 0.0 right after a reset.
			if (seconds % 30 == 0) {
				earthquakes.trigger();
			}
			// (int) random(2, 5) is 2, 3 or 4, picked anew each frame.
			if (seconds % (int) random(2, 5) == 0) {
				metalCrash2.trigger();
				metalCrash1.trigger();
				if (physics.numberOfSprings() > 10) {

					// Twenty random spring indices, repeats allowed. Each chosen spring has its
					// first end swapped for a new loose particle, as when a bar breaks.
					int[] indices = new int[debrisCount];
					for (int k = 0; k < (debrisCount); k++) {
						indices[k] = (int) random(physics
								.numberOfSprings());
					}

					for (int k = 0; k < (debrisCount); k++) {
						Spring spring = physics
								.getSpring(indices[k]);

						p = physics.makeParticle(1, 0.5f, spring.getOneEnd().position
								.x(), spring.getOneEnd().position.y(), spring
								.getOneEnd().position.z());
						physics.makePull(p, PULL_STRENGTH, PULL_DAMPING);
						physics
								.makePush(p, PUSH_STRENGTH, PUSH_DAMPING, PUSH_SIZE);
						spring.setA(p);
						noStroke();
						fill(random(17, 17), 100, 100);
						ellipse(spring.getOneEnd().position.x, spring.getOneEnd().position.y, 30, 30);

					}
				}
			}

		}

		// draw grid in the background

		if (t8.value() == 1) {

			pushMatrix();
			// The offsets 20 * 1000 / 50 = 400 and -1 * 1000 / 50 = -20 are both multiples of the
			// 20-unit grid step, so nodes snapped in nodes mode sit on grid lines.
			translate(offsetXGrid * gridSize / gridDivisionMinor,
					offsetYGrid * gridSize / gridDivisionMinor);
			pushStyle();
			colorMode(RGB, 255.0f);
			strokeWeight(1);
			stroke(230);
			for (int i = 0; i <= gridDivisionMinor; i++) {
				line(gridSize / gridDivisionMinor * i, 0, gridSize
						/ gridDivisionMinor * i, gridSize);
				line(0, gridSize / gridDivisionMinor * i, gridSize, gridSize
						/ gridDivisionMinor * i);
			}

			stroke(200);
			for (int i = 0; i <= gridDivisionMajor; i++) {
				line(gridSize / gridDivisionMajor * i, 0, gridSize
						/ gridDivisionMajor * i, gridSize);
				line(0, gridSize / gridDivisionMajor * i, gridSize, gridSize
						/ gridDivisionMajor * i);
			}
			popStyle();
			popMatrix();

		}

		strokeWeight(4);
		stroke(0);
		// Drawn at height - 120, the same limit at which handleBoundaryCollisions stops particles.
		line(width * 0.10f, height - 120, width * 0.84f, height - 120);

		popMatrix();

		pushStyle();
		colorMode(RGB, 255.0f);
		noStroke();
		fill(255);

		// Drawn after popMatrix in screen space, these rectangles hide any part of the zoomed
		// model that spills outside the central area.
		rect(0, 0, width, height * 0.1f);
		rect(0, 0, width * 0.12f, height);
		rect(width * 0.82f, 0, width * 0.2f, height);
		rect(0, height * 0.85f, width, height * 0.15f);
		pushStyle();
		colorMode(RGB, 255.0f);
		textAlign(LEFT, TOP);
		fill(0, 0, 0, tipAlpha);
		textFont(myFont2);

		text(txt1 + txt2 + txt3 + txt11 + txt12, (int) (width * 0.03f),
				(int) (height * 0.13f), (int) (width * 0.08f), height * 0.65f);

		popStyle();

		// draw shading separation lines
		HdottedLine(0, height * 0.1f, width, height * 0.1f, 4, 2);
		VdottedLine(width * 0.02f, 0, width * 0.02f, height, 4, 2);
		VdottedLine(width * 0.12f, 0, width * 0.12f, height, 4, 2);
		VdottedLine(width * 0.82f, 0, width * 0.82f, height, 4, 2);
		VdottedLine(width * 0.98f, 0, width * 0.98f, height, 4, 2);
		HdottedLine(0, height * 0.85f, width, height * 0.85f, 4, 2);

		fill(183, 205, 52);
		ellipse(width * 0.02f, height * 0.1f, 9, 9);
		ellipse(width * 0.02f, height * 0.85f, 9, 9);
		ellipse(width * 0.12f, height * 0.1f, 9, 9);
		ellipse(width * 0.12f, height * 0.85f, 9, 9);
		ellipse(width * 0.82f, height * 0.1f, 9, 9);
		ellipse(width * 0.82f, height * 0.85f, 9, 9);

		ellipse(width * 0.98f, height * 0.1f, 9, 9);
		ellipse(width * 0.98f, height * 0.85f, 9, 9);
		popStyle();

		imageMode(CENTER);
		image(logo, width * 0.07f, height * 0.05f);
		if (((t8.value() == 0) & (t9.value() == 0))) {
			image(TitleImage, width * 0.47f, height * 0.925f);
		}

		strokeWeight(4);
		stroke(0);

		if ((drawlegend) && (t6.value() == 1)) {
			pushStyle();
			legendAlpha = 255;
			colorMode(RGB, 255.0f);
			fill(0, 0, 0, legendAlpha);
			textFont(myFont2);
			textAlign(RIGHT);
			text("compression", PApplet.parseInt(legendPosition.x) + 360, PApplet.parseInt(legendPosition.y)
					+ 25);
			textAlign(LEFT);
			text("tension", PApplet.parseInt(legendPosition.x), PApplet.parseInt(legendPosition.y) + 25);
			popStyle();

			// The legend strip has 60 columns, each 6 pixels wide (360 in total) and 10 high, with
			// hues 0 to 59. The labels sit at the two ends of those 360 pixels.
			int x = 6;
			for (int i = 0; i < 60 * x; i += x) {
				for (int a = 0; a < x; ++a) {
					for (int b = 0; b < 10; ++b) {
						int col = color(i / x, 100, 100);
						set(i + PApplet.parseInt(legendPosition.x) + a, b + PApplet.parseInt(legendPosition.y),
								col);
					}
				}
			}

		} else {
			legendAlpha = 0;
		}

		// after reading one time the released index it has to go back to false
		released = false;

		/* save a jpg picture of the canvas for debugging */

		if (keyPressed == true && key == 'i') {
			// While 'i' is held, the canvas is written to applet.jpeg on every frame, each time
			// replacing the previous file.
			noLoop();
			save("applet.jpeg");
			loop();
		}

	}

	/**
	 * Draws dots from x1 to x2 every spacing units along row y1; y2 is not read. A 1920-wide line
	 * with spacing 4 has 481 dots, and x2 less than x1 draws none.
	 */
	public void HdottedLine(float x1, float y1, float x2, float y2,
			float spacing, int size) {
		for (int n = 0; n <= (x2 - x1) / spacing; n++) {
			float px = x1 + (n * spacing);
			float py = y1;
			pushStyle();
			noStroke();
			colorMode(RGB, 255.0f);
			fill(160);
			ellipse(px, py, size, size);
			popStyle();
		}
	}

	/**
	 * Draws dots from y1 to y2 every spacing units along column x1; x2 is not read.
	 */
	public void VdottedLine(float x1, float y1, float x2, float y2,
			float spacing, int size) {
		for (int n = 0; n <= (y2 - y1) / spacing; n++) {
			float px = x1;
			float py = y1 + (n * spacing);
			pushStyle();
			noStroke();
			colorMode(RGB, 255.0f);
			fill(160);
			ellipse(px, py, size, size);
			popStyle();
		}
	}

	/**
	 * A filled arrow with its tip at pos. vec[0] and vec[1] are the rows of a 2x2 transform: x
	 * offsets use vec[0] and y offsets use vec[1], with the first component across the arrow and
	 * the second along it.
	 */
	class LoadArrow {

		float dx1, dx2;
		float dy1, dy2;
		float dr, dred;

		int colour;
		PVector z, vecx, vecy;
		PVector[] orientation = new PVector[2];

		LoadArrow() {
			z = new PVector(0f, 0f, 1f);
			vecx = new PVector(1f, 0f, 0f);
			vecy = new PVector(0f, -1f, 0f);
		}

		public void updateLoad(float load, PVector pos, PVector[] vec, int col) {

			dx1 = 6f;
			dx2 = 12f;
			// Shaft length grows sublinearly with load. A load of 0 gives 40. A load near
			// 2,133,333 makes 30 * load / 2,000,000 equal 32, whose 0.6 power is 8, giving 48. A
			// negative load makes pow return NaN.
			dy2 = 40f + 1f * pow(30f * load / 2000000f, 0.6f);// arrow scale
			dy1 = 20f;// arrow position

			colour = col;
			display(pos, vec);
		}

		public void display(PVector pos, PVector[] vec) {

			stroke(50);
			strokeWeight(1.5f);
			fill(colour, 100f, 100f);
			smooth();

			// Seven vertices: the tip, the head corners at plus and minus dx2, and the shaft
			// shoulders at plus and minus dx1 running from dy1 out to dy2.
			beginShape();
			vertex(pos.x, pos.y);
			vertex(pos.x + vec[0].x * dx2 + vec[0].y * dy1, pos.y + vec[1].x
					* dx2 + vec[1].y * dy1);
			vertex(pos.x + vec[0].x * dx1 + vec[0].y * dy1, pos.y + vec[1].x
					* dx1 + vec[1].y * dy1);
			vertex(pos.x + vec[0].x * dx1 + vec[0].y * dy2, pos.y + vec[1].x
					* dx1 + vec[1].y * dy2);
			vertex(pos.x + vec[0].x * -dx1 + vec[0].y * dy2, pos.y + vec[1].x
					* -dx1 + vec[1].y * dy2);
			vertex(pos.x + vec[0].x * -dx1 + vec[0].y * dy1, pos.y + vec[1].x
					* -dx1 + vec[1].y * dy1);
			vertex(pos.x + vec[0].x * -dx2 + vec[0].y * dy1, pos.y + vec[1].x
					* -dx2 + vec[1].y * dy1);

			endShape(CLOSE);
		}

	}

	@Override
	public void stop() {
		// always close Minim audio classes when you are done with them
		minim.stop();

		super.stop();
	}

	/**
	 * --present runs the sketch full screen with the given surround and stop-button colours.
	 */
	public static void main(String _args[]) {
		PApplet.main(new String[] { "--present",
				"--bgcolor=#666666", "--stop-color=#cccccc", "catastrophe" });
	}

	public interface Integrator {

		/**
		 * Updates the position and velocity of attached particles according to a
		 * given time step and the accumulated forces.
		 * 
		 * @param t
		 *            Time step.
		 */
		public void step(float t);
	}

	/**
	 * Generic attraction force between two particles (particle one repels on
	 * two). Subclasses define actual force field.
	 */
	public class Attraction implements Force {

		/** First particle. */
		Particle a;

		/** Second particle. */
		Particle b;

		/** Attraction constant. */
		float k;

		/** Whether this force is on. */
		boolean on;

		/**
		 * Minimum valid distance between particles. Below this, the force is
		 * constrained as though the particles were this distance apart (in
		 * fact, they can be less - this just max's out the force).
		 */
		float distanceMin;

		/** Precomputed value distanceMin^2. */
		float distanceMinSquared;

		/**
		 * Creates a force between one particle and another particle.
		 * 
		 * @param one
		 *            First particle to apply the force between.
		 * @param two
		 *            Second particle.
		 * @param strength
		 *            Strength of the force.
		 * @param minDistance
		 *            Minimum valid distance between particles. Below this, the
		 *            force is constrained as though the particles were this
		 *            distance apart.
		 */
		public Attraction(Particle one, Particle two, float strength,
				float minDistance) {
			a = one;
			b = two;
			k = strength;
			on = true;
			distanceMin = minDistance;
			distanceMinSquared = distanceMin * distanceMin;
		}

		protected void setA(Particle one) {
			a = one;
		}

		protected void setB(Particle two) {
			b = two;
		}

		public final float getMinimumDistance() {
			return distanceMin;
		}

		public final void setMinimumDistance(float d) {
			distanceMin = d;
			distanceMinSquared = d * d;
		}

		/**
		 * Turns the force off.
		 */
		public final void turnOff() {
			on = false;
		}

		/**
		 * Turns the force on.
		 */
		public final void turnOn() {
			on = true;
		}

		/**
		 * Sets the strength of the attraction force.
		 * 
		 * @param strength
		 *            The new strength of the force.
		 */
		public final void setStrength(float strength) {
			k = strength;
		}

		/**
		 * Gets the first particle of the attraction.
		 * 
		 * @return The first of the two particles on which the attraction
		 *         operates.
		 */
		public final Particle getOneEnd() {
			return a;
		}

		/**
		 * Gets the other particle to that given by getOneEnd().
		 * 
		 * @return The second of the two particles on which the attraction
		 *         operates.
		 */
		public final Particle getTheOtherEnd() {
			return b;
		}

		/**
		 * Applies the force to the particles on which this force operates.
		 */
		public void apply() {
			// Skipped when both ends are fixed, since neither could move.
			if (on && (a.isFree() || b.isFree())) {

				// get direction of force
				float dx = a.position().x() - b.position().x();
				float dy = a.position().y() - b.position().y();
				float dz = a.position().z() - b.position().z();

				// get the squared distance
				float distSq = dx * dx + dy * dy + dz * dz;

				// check for minimum distance (for stability)
				if (distSq < distanceMinSquared) {
					// Clamping caps the force. With k = 100, unit masses and distanceMin 10, ends
					// 2 apart are treated as 10 apart, so f = 100 / 100 = 1.
					distSq = distanceMinSquared;
				}

				// compute force intensity
				float f = k * a.mass * b.mass / distSq;

				// compute actual distance
				float distance = (float) Math.sqrt(distSq);

				// normalize the direction
				float dxNorm = dx / distance;
				float dyNorm = dy / distance;
				float dzNorm = dz / distance;

				float dxx = dxNorm * f;
				float dyy = dyNorm * f;
				float dzz = dzNorm * f;

				// apply force to each end point
				if (a.isFree()) {
					// dx points from b to a, so a positive k draws the two ends together and a
					// negative k pushes them apart.
					a.force().add(-dxx, -dyy, -dzz);
				}
				if (b.isFree()) {
					b.force().add(dxx, dyy, dzz);
				}

			}
		}

		/**
		 * Returns the strength of the attraction.
		 * 
		 * @return The strength of the attraction.
		 */
		public final float getStrength() {
			return k;
		}

		public final boolean isOn() {
			return on;
		}

		public final boolean isOff() {
			return !on;
		}
	}

	public class EulerIntegrator implements Integrator {

		ParticleSystem s;

		/**
		 * Creates an Euler integrator for the given particle system.
		 */
		public EulerIntegrator(ParticleSystem s) {
			this.s = s;
		}

		/**
		 * Updates the position and velocity of attached particles according to
		 * a given time step and the accumulated forces.
		 * 
		 * @param dt
		 *            Time step.
		 */
		public void step(float dt) {
			s.clearForces();
			s.applyForces();
			for (int i = 0; i < s.numberOfParticles(); ++i) {
				Particle p = s.getParticle(i);
				if (p.isFree()) {
					p.velocity().add(p.force().x() / p.mass() * dt,
							p.force().y() / p.mass() * dt,
							p.force().z() / p.mass() * dt);
					p.position().add(p.velocity().x() * dt, p.velocity().y() * dt,
							p.velocity().z() * dt);
				}
			}
		}
	}

	public class ModifiedEulerIntegrator implements Integrator {

		ParticleSystem s;

		/**
		 * Creates a modified Euler (also called Euler-Cromer) integrator for
		 * the given particle system.
		 */
		public ModifiedEulerIntegrator(ParticleSystem s) {
			this.s = s;
		}

		/**
		 * Updates the position and velocity of attached particles according to
		 * a given time step and the accumulated forces.
		 * 
		 * @param dt
		 *            Time step.
		 */
		public void step(float dt) {
			s.clearForces();
			s.applyForces();
			float dtSq = 0.5f * dt * dt;
			for (int i = 0; i < s.numberOfParticles(); ++i) {
				Particle p = s.getParticle(i);
				if (p.isFree()) {
					float ax = p.force().x() / p.mass();
					float ay = p.force().y() / p.mass();
					float az = p.force().z() / p.mass();
					p.position().add(p.velocity().x() * dt, p.velocity().y() * dt,
							p.velocity().z() * dt);
					p.position().add(ax * dtSq, ay * dtSq, az * dtSq);
					p.velocity().add(ax * dt, ay * dt, az * dt);
				}
			}
		}
	}

	/**
	 * A Particle is a point, has a mass, location, and velocity. It is used as
	 * an element in a ParticleSystem.
	 */
	public class Particle {

		/** Position of particle. */
		protected Vector3D position;

		/** Old position. */
		protected Vector3D oldPosition;

		/** Velocity of particle. */
		protected Vector3D velocity;

		/** Force accumulator. */
		protected Vector3D force;

		/** Spring force accumulator. */
		protected Vector3D netForce;

		/** Inertial mass. */
		protected float mass;

		/** Weight Mass. */
		protected float weight;

		/** 1.0f/mass. */
		protected float invMass;

		/** Particle age. */
		protected float age;

		/** Dead? */
		protected boolean dead;

		public AudioSample fallSound;
		protected Minim minim;
		PApplet parent;
		/** Is particle fixed etc.. */
		boolean fixed;

		/**
		 * Creates a particle with the given mass located at the origin.
		 * 
		 * @param inertialMass
		 *            Mass of the particle.
		 * @param weightMass
		 *            Weight of the particle.
		 */
		public Particle(float inertialMass, float weightMass) {
			position = new Vector3D();
			oldPosition = new Vector3D();
			velocity = new Vector3D();
			force = new Vector3D();
			netForce = new Vector3D();
			mass = inertialMass;
			weight = weightMass;

			// A zero inertial mass gives an infinite invMass.
			invMass = 1.0f / inertialMass;
			fixed = false;
			age = 0.0f;
			dead = false;
		}

		public Particle(float inertialMass, float weightMass, PApplet parent) {
			position = new Vector3D();
			oldPosition = new Vector3D();
			velocity = new Vector3D();
			force = new Vector3D();
			netForce = new Vector3D();
			mass = inertialMass;
			weight = weightMass;

			invMass = 1.0f / inertialMass;
			fixed = false;
			age = 0.0f;
			dead = false;
			this.parent = parent;

			minim = new Minim(parent);
			fallSound = minim.loadSample("snap2.wav", 512);
		}

		/**
		 * Returns the distance to another particle.
		 * 
		 * @param other
		 *            Other particle.
		 * @return Distance to other particle.
		 */
		public final float distanceTo(Particle other) {
			return position().distanceTo(other.position());
		}

		/**
		 * Marks as particle as being fixed.
		 */
		public final void makeFixed() {
			// Velocity is cleared so the particle stops where it is.
			fixed = true;
			velocity.clear();
		}

		/**
		 * Returns whether this particle is fixed or not.
		 * 
		 * @return Whether the particle is fixed.
		 */
		public final boolean isFixed() {
			return fixed;
		}

		/**
		 * Returns whether this particle is free to move or not.
		 * 
		 * @return Whether the particle is free to move.
		 */
		public final boolean isFree() {
			return !fixed;
		}

		/**
		 * Makes a particle free to move according to the forces in the system.
		 */
		public final void makeFree() {
			fixed = false;
		}

		/**
		 * Gets particle position.
		 * 
		 * @return Particle position.
		 */
		public final Vector3D position() {
			return position;
		}

		/**
		 * Gets old particle position.
		 * 
		 * @return Old particle position.
		 */
		public final Vector3D oldPosition() {
			return oldPosition;
		}

		/**
		 * Gets particle velocity.
		 * 
		 * @return Particle velocity.
		 */
		public final Vector3D velocity() {
			return velocity;
		}

		public final float mass() {
			return mass;
		}

		public final float weight() {
			return weight;
		}

		/**
		 * Gets 1.0f/mass.
		 * 
		 * @return 1.0f/mass.
		 */
		public final float invMass() {
			return invMass;
		}

		/**
		 * Modifies particle mass.
		 * 
		 * @param mass
		 *            New particle mass.
		 */
		public final void setMass(float mass) {
			this.mass = mass;
		}

		/**
		 * Gets particle force accumulator.
		 * 
		 * @return Particle force accumulator.
		 */
		public final Vector3D force() {
			return force;
		}

		public final Vector3D netForce() {
			return netForce;
		}

		/**
		 * Gets particle age.
		 * 
		 * @return Particle age.
		 */
		public final float age() {
			return age;
		}

		/**
		 * Resets particle age, mass, weight and position.
		 */
		protected void reset() {
			// Puts the particle back at the origin with mass and weight 1; fixed keeps its value.
			age = 0f;
			dead = false;
			position.clear();
			oldPosition.clear();
			velocity.clear();
			force.clear();
			netForce.clear();
			mass = 1;
			weight = 1;
		}
	}

	/**
	 * A ParticleSystem simulates the motion of a group of particles under the
	 * influence of Forces
	 */
	public class ParticleSystem {

		// SETTINGS ///////////////////////////////////////////////////

		/**
		 * System will use the cpu-heavy 4th order 4 sample Runge-Kutta
		 * integrator.
		 */
		public static final int RUNGE_KUTTA = 0;

		/**
		 * System will use the fast Modified Euler (aka Euler-Cromer) integrator.
		 */
		public static final int MODIFIED_EULER = 1;

		/**
		 * System will use a Verlet integrator.
		 */
		public static final int VERLET = 2;
		public static final int VERLETPOS = 3;

		/** Units to of force to apply to each particle. */
		protected static final float DEFAULT_GRAVITY = 0.0f;

		/** Fraction of lost velocity each iteration. */
		protected static final float DEFAULT_DRAG = 0.001f;

		// STATE //////////////////////////////////////////////////////

		ArrayList particles;
		ArrayList springs;
		ArrayList attractions;
		ArrayList customForces = new ArrayList();
		public ArrayList pullclosests = new ArrayList();
		ArrayList pushclosests = new ArrayList();
		Integrator integrator;
		Vector3D gravity;
		float drag;
		boolean hasDeadParticles = false;

		// ------------------------------------------------------

		/**
		 * Sets the integrator to use.
		 * 
		 * @param type
		 *            integration method to use.
		 */
		public final void setIntegrator(int type) {
			// An unknown type leaves the current integrator in place.
			switch (type) {
			case RUNGE_KUTTA:
				integrator = new RungeKuttaIntegrator(this);
				break;
			case MODIFIED_EULER:
				integrator = new ModifiedEulerIntegrator(this);
				break;
			case VERLET:
				integrator = new VerletIntegrator(this);
				break;
			case VERLETPOS:
				integrator = new VerletPos(this);
				break;
			default:
				break;
			}
		}

		/**
		 * Modifies the gravitational constant.
		 * 
		 * @param x
		 *            force along x axis to apply to each particle.
		 * @param y
		 *            force along y axis to apply to each particle.
		 * @param z
		 *            force along z axis to apply to each particle.
		 */
		public final void setGravity(float x, float y, float z) {
			gravity.set(x, y, z);
		}

		/**
		 * Modifies the gravitational constant.
		 * 
		 * @param g
		 *            acceleration due to gravity to apply to each particle
		 */
		public final void setGravity(float g) {
			gravity.set(0f, g, 0f);
		}

		/**
		 * Modifies the coefficient of drag.
		 * 
		 * @param d
		 *            Units of friction to apply to each particle.
		 */
		public final void setDrag(float d) {
			drag = d;
		}

		/**
		 * Performs one step of the simulation. Calls {@link #tick(float)} with
		 * t(float) set to 1.
		 */
		public final void tick() {
			tick(1);
		}

		/**
		 * Performs one step of the simulation.
		 * 
		 * @param t
		 *            Time step.
		 */
		public final void tick(float t) {
			integrator.step(t);
		}

		/**
		 * Creates a new particle in this particle system. The particle has the
		 * given <var>mass</var> and <var>weight mass</var> and is located at
		 * (<var>x</var>, <var>y</var>, <var>z</var>).
		 * 
		 * @param mass
		 *            Inertial mass for the particle
		 * @param weight
		 *            Weight mass for the particle
		 * @param x
		 *            x component of position
		 * @param y
		 *            y component of position
		 * @param z
		 *            z component of position
		 * @param parent
		 *            parent for particle(useful to load sound relative to a
		 *            certain Particle)
		 * @return newly added particle
		 */
		public final Particle makeParticle(float mass, float weight, float x, float y,
				float z, PApplet parent) {
			// This variant gives each particle its own Minim and a loaded sound, and leaves
			// oldPosition at the origin.
			Particle p = new Particle(mass, weight, parent);
			p.position().set(x, y, z);
			particles.add(p);
			return p;
		}

		/**
		 * Creates a new particle in this particle system. The particle has the
		 * given <var>mass</var> and <var>weight mass</var> and is located at
		 * (<var>x</var>, <var>y</var>, <var>z</var>).
		 * 
		 * @param mass
		 *            Inertial mass for the particle
		 * @param weight
		 *            Weight mass for the particle
		 * @param x
		 *            x component of position
		 * @param y
		 *            y component of position
		 * @param z
		 *            z component of position
		 * @return newly added particle
		 */
		public final Particle makeParticle(float mass, float weight, float x, float y,
				float z) {
			Particle p = new Particle(mass, weight);
			p.position().set(x, y, z);
			p.oldPosition.set(x, y, z); // set up old position for verlet
			particles.add(p);
			return p;
		}

		/**
		 * Creates a new particle in this particle system. The particle has a
		 * mass of 1.0f and a weight mass of 1.0f and is positioned at (0,0,0).
		 * 
		 * @return newly added particle
		 */
		public final Particle makeParticle() {
			return makeParticle(1.0f, 1.0f, 0.0f, 0.0f, 0.0f);
		}

		/**
		 * Creates a new spring in this particle system. The spring connects the
		 * specified <var>particle1</var> and <var>particle2</var> and has the
		 * specified rest length and coefficient of stiffness.
		 * 
		 * @param particle1
		 *            One end of the spring.
		 * @param particle2
		 *            The other end of the spring.
		 * @param springConstant
		 *            Strength of the spring.
		 * @param damping
		 *            Damping.
		 * @param restLength
		 *            Rest length for the spring.
		 * 
		 * @return newly added spring
		 */
		public final Spring makeSpring(Particle particle1, Particle particle2,
				float springConstant, float damping, float restLength) {
			Spring s = new Spring(particle1, particle2, springConstant,
					damping, restLength);
			springs.add(s);
			return s;
		}

		public final PullClosest makePull(Particle pull, float springConstant,
				float damping) {
			PullClosest s = new PullClosest(pull, springConstant, damping);
			pullclosests.add(s);
			return s;
		}

		public final PushClosest makePush(Particle push, float springConstant,
				float damping, float restLength) {
			PushClosest s = new PushClosest(push, springConstant, damping,
					restLength);
			pushclosests.add(s);
			return s;
		}

		/**
		 * Creates attraction force between two particles within the particle
		 * system. Either one of the particles can be repelled by the other
		 * particle acting as an attractor by specifying a negative strength
		 * parameter.
		 * 
		 * @param a
		 *            One particle.
		 * @param b
		 *            The other particle.
		 * @param k
		 *            Strength of the attraction force.
		 * @param distanceMin
		 *            Minimum valid distance between particles. Below this, the
		 *            force is constrained as though the particles were this
		 *            distance apart (in fact, they can be less - this just
		 *            max's out the force).
		 * 
		 * @return newly added attraction
		 */
		public final Attraction makeAttraction(Particle a, Particle b, float k,
				float distanceMin) {
			Attraction m = new Attraction(a, b, k, distanceMin);
			attractions.add(m);
			return m;
		}

		/**
		 * Clear all of the particles, springs and attractions.
		 */
		public final void clear() {
			particles.clear();
			springs.clear();
			attractions.clear();
		}

		// ------------------------------------------------------

		/**
		 * Creates a particle system with a gravitational constant of y-component
		 * gy and a drag of d.
		 */
		public ParticleSystem(float gy, float d) {
			// Defaults to Runge-Kutta; setModel switches the main system to VERLET right after
			// construction.
			integrator = new RungeKuttaIntegrator(this);

			particles = new ArrayList();
			springs = new ArrayList();
			attractions = new ArrayList();

			gravity = new Vector3D(0, gy, 0);
			drag = d;

		}

		public ParticleSystem(float gx, float gy, float gz, float d) {
			integrator = new RungeKuttaIntegrator(this);

			particles = new ArrayList();
			springs = new ArrayList();
			attractions = new ArrayList();

			gravity = new Vector3D(gx, gy, gz);
			drag = d;

		}

		public ParticleSystem() {
			integrator = new RungeKuttaIntegrator(this);

			particles = new ArrayList();
			springs = new ArrayList();
			attractions = new ArrayList();

			gravity = new Vector3D(0, DEFAULT_GRAVITY, 0);
			drag = DEFAULT_DRAG;
		}

		// ==========================================================
		// Implementation details
		// ==========================================================

		/**
		 * Applies accumulated internal and external forces to particles.
		 */
		protected final void applyForces() {
			// apply gravity force to all particles
			if (!gravity.isZero()) {
				for (int i = 0; i < particles.size(); ++i) {
					Particle p = (Particle) particles.get(i);
					// Gravity is scaled by weight while the integrators divide by inertial mass,
					// so a particle with weight 0.5 and mass 1 falls with half the acceleration. A
					// positive GRAVITY pulls downward on screen.
					p.force.add(gravity.x() * p.weight(), gravity.y()
							* p.weight(), gravity.z() * p.weight());
				}
			}
			// apply drag force to all particles
			for (int i = 0; i < particles.size(); ++i) {
				Particle p = (Particle) particles.get(i);
				// Drag is linear in velocity: drag 3 and vx 10 give -30.
				p.force.add(p.velocity.x() * -drag, p.velocity.y() * -drag,
						p.velocity.z() * -drag);
			}

			// constrain particles inside the boundaries
			for (int i = 0; i < particles.size(); ++i) {
				handleBoundaryCollisions((Particle) particles.get(i));
			}

			// apply spring forces
			for (int i = 0; i < springs.size(); ++i) {
				Spring s = (Spring) springs.get(i);

				s.apply();

			}

			// apply attraction forces
			for (int i = 0; i < attractions.size(); ++i) {
				Attraction m = (Attraction) attractions.get(i);
				m.apply();
			}

			// apply other custom forces
			for (int i = 0; i < customForces.size(); ++i) {
				Force f = (Force) customForces.get(i);
				f.apply();
			}

			// apply push forces
			if (r.getState(4) == true) {
				// Push and pull act only while their radio item is selected and a mouse press has
				// set applyForce. Every push in the list is applied, so all nodes within PUSH_SIZE
				// of the mouse move. Only the pull at the closest particle's index acts.
				for (int i = 0; i < pushclosests.size(); i++) {
					if (applyForce == true) {
						((PushClosest) pushclosests.get(i)).apply();
					}

				}
			}

			// apply the pull force of the particle closest to the mouse only
			if (r.getState(5) == true) {
				for (int i = 0; i < pullclosests.size(); i++) {
					if (i == closestParticleIndex[0] && applyForce == true) {
						((PullClosest) pullclosests.get(i)).apply();
					}
				}
			}
		}

		/**
		 * Outside 0..width-10, x velocity is reversed at 0.9 of its size. Outside 0..height-120,
		 * only downward motion is reversed, and the position is clamped back into range. Both
		 * paths set the z velocity to 0, and the clamp also sets the z position to 0.
		 */
		protected final void handleBoundaryCollisions(Particle p) {

			if ((p.position().x() < 0) || p.position().x() > width - 10) {
				p.velocity().set(-0.9f * p.velocity().x(), p.velocity().y(), 0);
			}
			if ((p.position().y() < 0) || p.position().y() > height - 120) {
				if (p.velocity.y() > 0) {
					p.velocity().set(p.velocity().x(), -0.9f * p.velocity().y(),
							0);
				}
				p.position().set(
						constrain(p.position().x(), 0, width - 10),
						constrain(p.position().y(), 0, height - 120), 0);

			}
			if ((t8.value() == 0) & (t9.value() == 1)) {
				p.position().y();
			}
		}

		protected final void clearForces() {
			// netForce is cleared here, so it holds only the spring forces from the following
			// applyForces call.
			for (Particle p : (ArrayList<Particle>) particles) {
				p.force.clear();
				p.netForce.clear();

			}
		}

		protected final void applyConstraints() {

			// 150 relaxation passes over all springs.
			int nRepeats = 150;
			for (int k = 0; k < nRepeats; k++) {

				for (int i = 0; i < springs.size(); ++i) {
					((Spring) springs.get(i)).applySpringConstraints();
				}
			}

		}

		/**
		 * Uses the raw screen mouseX and mouseY. Returns {closest, second closest}; see the
		 * variant below for the edge cases.
		 */
		protected final int[] getClosest2PArticles() {
			// get the indices of the particles closest to the mouse: [0] =
			// closest, [1] = second closest
			int[] output = new int[2];
			mindis0 = 1000000;
			output[0] = 0;
			output[1] = 0;
			for (int i = 0; i < particles.size(); i++) {

				Particle mouse = new Particle(1, 0.1f);
				mouse.position().set(mouseX, mouseY, 0);

				float dis0 = mouse.distanceTo(((Particle) particles.get(i)));
				if (dis0 < mindis0) {
					mindis0 = dis0;
					output[0] = i;
				}
			}

			mindis1 = 1000000;
			for (int i = 0; i < particles.size(); i++) {

				Particle mouse = new Particle(1, 0.1f);
				mouse.position().set(mouseX, mouseY, 0);

				float dis1 = mouse.distanceTo(((Particle) particles.get(i)));
				if ((dis1 < mindis1) && (dis1 > mindis0)) {
					mindis1 = dis1;
					output[1] = i;
				}
			}

			return output;

		}

		/**
		 * Returns {closest, second closest} to a point in model coordinates. With no particles
		 * both stay 0, so callers check the count before indexing. The second must be strictly
		 * farther than the first, so a particle at exactly the closest distance is never chosen;
		 * if none qualifies, index 1 holds 0. Writes the sketch fields mindis0 and mindis1.
		 */
		protected final int[] getClosest2PArticles(PVector mousePos) {
			// get the indices of the particles closest to the given point:
			// [0] = closest, [1] = second closest
			int[] output = new int[2];
			mindis0 = 1000000;
			output[0] = 0;
			output[1] = 0;
			for (int i = 0; i < particles.size(); i++) {

				Particle mouse = new Particle(1, 0.1f);
				mouse.position().set(mousePos.x, mousePos.y, 0);

				float dis0 = mouse.distanceTo(((Particle) particles.get(i)));
				if (dis0 < mindis0) {
					mindis0 = dis0;
					output[0] = i;
				}
			}

			mindis1 = 1000000;
			for (int i = 0; i < particles.size(); i++) {

				Particle mouse = new Particle(1, 0.1f);
				mouse.position().set(mousePos.x, mousePos.y, 0);

				float dis1 = mouse.distanceTo(((Particle) particles.get(i)));
				if ((dis1 < mindis1) && (dis1 > mindis0)) {
					mindis1 = dis1;
					output[1] = i;
				}
			}

			return output;

		}

		// ------------------------------------------------------

		/**
		 * Returns the number of particles in the system.
		 * 
		 * @return Number of particles.
		 */
		public final int numberOfParticles() {
			return particles.size();
		}

		/**
		 * Returns the number of springs in the system.
		 * 
		 * @return Number of springs.
		 */
		public final int numberOfSprings() {
			return springs.size();
		}

		/**
		 * Returns the number of attractions in the system.
		 * 
		 * @return Number of attractions.
		 */
		public final int numberOfAttractions() {
			return attractions.size();
		}

		/**
		 * Gets a particular particle in the system by index.
		 * 
		 * @param i
		 *            Particle index.
		 * @return Particle at the specified index in the system.
		 */
		public final Particle getParticle(int i) {
			return (Particle) particles.get(i);
		}

		/**
		 * Gets a particular spring in the system by index.
		 * 
		 * @param i
		 *            Spring index.
		 * @return Spring at the specified index in the system.
		 */
		public final Spring getSpring(int i) {
			return (Spring) springs.get(i);
		}

		/**
		 * Gets a particular attraction in the system by index.
		 * 
		 * @param i
		 *            Attraction index.
		 * @return Attraction at the specified index in the system.
		 */
		public final Attraction getAttraction(int i) {
			return (Attraction) attractions.get(i);
		}

		/**
		 * Adds a custom force to the particle system.
		 * 
		 * @param f
		 *            Custom force.
		 */
		public final void addCustomForce(Force f) {
			customForces.add(f);
		}

		/**
		 * Returns the number of custom forces in the system.
		 * 
		 * @return Number of custom forces.
		 */
		public final int numberOfCustomForces() {
			return customForces.size();
		}

		/**
		 * Gets a particular custom force in the system by index.
		 * 
		 * @param i
		 *            Index.
		 * @return Custom force at the specified index.
		 */
		public final Force getCustomForce(int i) {
			return (Force) customForces.get(i);
		}

		/**
		 * Removes a particular custom force from the system.
		 * 
		 * @param i
		 *            Custom force index.
		 * @return The custom force at the specified index.
		 */
		public final Force removeCustomForce(int i) {
			return (Force) customForces.remove(i);
		}

		public final PullClosest getPull(int i) {
			return (PullClosest) pullclosests.get(i);
		}

		public final PushClosest getPush(int i) {
			return (PushClosest) pushclosests.get(i);
		}

		/**
		 * Marks the specified particle as dead and removes it from the system.
		 * 
		 * @param particle
		 *            Particle to be removed.
		 */
		public final void removeParticle(Particle particle) {
			// Only the particle list changes. Springs still hold the particle and are dropped by
			// draw once they see dead; callers remove its push and pull by index.
			particle.dead = true;
			particles.remove(particle);
		}

		/**
		 * Removes a particular spring from the particle system.
		 * 
		 * @param i
		 *            Index of the spring to be removed.
		 * @return The spring at the specified index.
		 */
		public final Spring removeSpring(int i) {
			return (Spring) springs.remove(i);
		}

		/**
		 * Removes a particular attraction from the particle system.
		 * 
		 * @param i
		 *            Index of the attraction.
		 * @return The attraction at the specified index.
		 */
		public final Attraction removeAttraction(int i) {
			return (Attraction) attractions.remove(i);
		}

		/**
		 * Removes a particular attraction from the particle system.
		 * 
		 * @param attraction
		 *            Attraction to be removed.
		 */
		public final void removeAttraction(Attraction attraction) {
			attractions.remove(attraction);
		}

		/**
		 * Removes the specified spring from the particle-system.
		 * 
		 * @param spring
		 *            Spring to be removed.
		 */
		public final void removeSpring(Spring spring) {
			springs.remove(spring);
		}

		/**
		 * Removes the specified custom force from the particle-system.
		 * 
		 * @param force
		 *            Custom force to be removed.
		 */
		public final void removeCustomForce(Force force) {
			customForces.remove(force);
		}

		public final PushClosest removePush(int i) {
			return (PushClosest) pushclosests.remove(i);

		}

		public final PullClosest removePull(int i) {
			return (PullClosest) pullclosests.remove(i);
		}
	}

	public class PullClosest implements Force {

		protected float springConstant;

		/**
		 * Damping of the pull.
		 */
		protected float damping;

		/**
		 * Rest length of the pull.
		 */
		protected float restLength;

		/**
		 * The pulled particle.
		 */
		protected Particle a;

		protected Vector3D netForce;

		/**
		 * Whether this pull is on.
		 */
		protected boolean on;

		public PullClosest(Particle a, float springConstant, float damping) {
			this.springConstant = springConstant;
			this.damping = damping;
			this.restLength = 0;
			this.netForce = new Vector3D();
			this.a = a;
			on = true;
		}

		/**
		 * Turns the pull off.
		 */
		public final void turnOff() {
			on = false;
		}

		/**
		 * Turns the pull on.
		 */
		public final void turnOn() {
			on = true;
		}

		public final boolean isOn() {
			return on;
		}

		public final boolean isOff() {
			return !on;
		}

		public final Particle getOneEnd() {
			return a;
		}

		/**
		 * Returns the current distance between the particle and the mouse.
		 * 
		 * @return Current length of the pull.
		 */
		public final float currentLength() {
			// Measured to the sketch's current mousePos, in model coordinates.
			return a.position().distanceTo(mousePos.x, mousePos.y, 0);
		}

		/**
		 * Returns the rest length of the pull.
		 * 
		 * @return Rest length of the pull.
		 */
		public final float restLength() {
			return restLength;
		}

		/**
		 * Returns the strength of the pull.
		 * 
		 * @return Strength of the pull.
		 */
		public final float strength() {
			return springConstant;
		}

		/**
		 * Modifies the strength of the pull.
		 * 
		 * @param k
		 *            New strength of the pull.
		 */
		public final void setStrength(float k) {
			springConstant = k;
		}

		/**
		 * Returns damping of the pull.
		 * 
		 * @return Damping of the pull.
		 */
		public final float damping() {
			return damping;
		}

		/**
		 * Modifies the damping of the pull.
		 * 
		 * @param d
		 *            The new damping of the pull.
		 */
		public final void setDamping(float d) {
			damping = d;
		}

		/**
		 * Modifies the rest-length of the pull.
		 * 
		 * @param l
		 *            New rest-length for the pull.
		 */
		public final void setRestLength(float l) {
			restLength = l;
		}

		public final Vector3D netForce() {
			return netForce;
		}

		/**
		 * Applies the pull force towards the mouse to the particle.
		 */
		public final void apply() {
			if (on == true) {
				if (a.isFree()) {
					float a2bX = a.position().x - mousePos.x;
					float a2bY = a.position().y - mousePos.y;
					float a2bZ = a.position().z - 0;

					float a2bDistance = (float) Math.sqrt(a2bX * a2bX + a2bY
							* a2bY + a2bZ * a2bZ);
					float a2bNormX, a2bNormY, a2bNormZ;

					if (a2bDistance == 0) {
						a2bNormX = 0;
						a2bNormY = 0;
						a2bNormZ = 0;
					} else {
						a2bNormX = a2bX / a2bDistance;
						a2bNormY = a2bY / a2bDistance;
						a2bNormZ = a2bZ / a2bDistance;
					}

					// restLength is 0, so the force grows linearly with distance to the mouse. A
					// free node 10 units right of the mouse with strength 200 gets -2000 along x,
					// toward the mouse. At zero distance the direction is zero and no force is
					// added.
					float springForce = -(a2bDistance - restLength)
							* springConstant;
					// netForce keeps only the spring part, without damping; draw uses it for the
					// pull arrow.
					netForce.set(springForce * a2bNormX, springForce * a2bNormY,
							springForce * a2bNormZ);

					// calculate damping force
					float dampingForce = -damping
							* (a2bNormX * (a.velocity().x) + a2bNormY
									* (a.velocity().y) + a2bNormZ
									* (a.velocity().z));

					// sum forces
					float r = springForce + dampingForce;

					if (a.isFree()) {
						a.force().add(r * a2bNormX, r * a2bNormY, r * a2bNormZ);
					}

				}
			}

		}

		protected void setA(Particle one) {
			a = one;
		}

	}

	public class PushClosest implements Force {

		float springConstant;

		/**
		 * Damping of the push.
		 */
		float damping;

		/**
		 * Radius within which the push acts.
		 */
		float restLength;
		float stress;
		/**
		 * The pushed particle.
		 */
		Particle a;

		/**
		 * Whether this push is on.
		 */
		boolean on;

		public PushClosest(Particle a, float springConstant, float damping,
				float restLength) {
			this.springConstant = springConstant;
			this.damping = damping;
			this.restLength = restLength;
			this.a = a;
			on = true;
		}

		/**
		 * Turns the push off.
		 */
		public final void turnOff() {
			on = false;
		}

		/**
		 * Turns the push on.
		 */
		public final void turnOn() {
			on = true;
		}

		public final boolean isOn() {
			return on;
		}

		public final boolean isOff() {
			return !on;
		}

		public final Particle getOneEnd() {
			return a;
		}

		/**
		 * Returns the current distance between the particle and the mouse.
		 * 
		 * @return Current length of the push.
		 */
		public final float currentLength() {
			return a.position().distanceTo(mousePos.x, mousePos.y, 0);
		}

		/**
		 * Returns the rest length of the push.
		 * 
		 * @return Rest length of the push.
		 */
		public final float restLength() {
			return restLength;
		}

		/**
		 * Returns the strength of the push.
		 * 
		 * @return Strength of the push.
		 */
		public final float strength() {
			return springConstant;
		}

		/**
		 * Modifies the strength of the push.
		 * 
		 * @param k
		 *            New strength of the push.
		 */
		public final void setStrength(float k) {
			springConstant = k;
		}

		/**
		 * Returns damping of the push.
		 * 
		 * @return Damping of the push.
		 */
		public final float damping() {
			return damping;
		}

		/**
		 * Modifies the damping of the push.
		 * 
		 * @param d
		 *            The new damping of the push.
		 */
		public final void setDamping(float d) {
			damping = d;
		}

		/**
		 * Modifies the rest-length.
		 * 
		 * @param l
		 *            New rest-length of the push.
		 */
		public final void setRestLength(float l) {
			restLength = l;
		}

		/**
		 * Pushes the particle away from the mouse when it is closer than the
		 * rest length.
		 */
		public final void apply() {

			if (on == true) {

				if (a.isFree()) {

					float a2bX = a.position().x - mousePos.x;
					float a2bY = a.position().y - mousePos.y;
					float a2bZ = a.position().z - 0;

					float a2bDistance = (float) Math.sqrt(a2bX * a2bX + a2bY
							* a2bY + a2bZ * a2bZ);
					float a2bNormX, a2bNormY, a2bNormZ;

					// stress is reset on each call, so it stays 0 whenever the node is outside the
					// radius.
					stress = 0;
					// Acts only inside restLength. At 30 units from the mouse, with restLength 50
					// and strength 1000, the node gets 20000 pointing away from the mouse. At zero
					// distance the direction is zero and nothing is pushed.
					if (a2bDistance < restLength) {
						if (a2bDistance == 0) {
							a2bNormX = 0;
							a2bNormY = 0;
							a2bNormZ = 0;
						} else {
							a2bNormX = a2bX / a2bDistance;
							a2bNormY = a2bY / a2bDistance;
							a2bNormZ = a2bZ / a2bDistance;
						}

						float springForce = -(a2bDistance - restLength)
								* springConstant;
						this.stress = springForce;

						// no damping is applied to the push
						float r = springForce;
						float fx = r * a2bNormX;
						float fy = r * a2bNormY;
						float fz = r * a2bNormZ;

						if (a.isFree()) {
							a.force().add(fx, fy, fz);
						}

					}

				}
			}
		}

		protected void setA(Particle one) {
			a = one;
		}

	}

	public class RungeKuttaIntegrator implements Integrator {

		// STATE /////////////////////////////////////////////////////
		//
		// list of initial particle states
		ArrayList originalPositions;
		ArrayList originalVelocities;

		// list of k1 particle states
		ArrayList k1Forces;
		ArrayList k1Velocities;

		// list of k2 particle states
		ArrayList k2Forces;
		ArrayList k2Velocities;

		// list of k3 particle states
		ArrayList k3Forces;
		ArrayList k3Velocities;

		// list of k4 particle states
		ArrayList k4Forces;
		ArrayList k4Velocities;

		// reference to particle system
		ParticleSystem s;

		/**
		 * Creates a Runge-Kutta integrator for the given particle system.
		 */
		public RungeKuttaIntegrator(ParticleSystem s) {
			this.s = s;

			originalPositions = new ArrayList();
			originalVelocities = new ArrayList();

			k1Forces = new ArrayList();
			k1Velocities = new ArrayList();

			k2Forces = new ArrayList();
			k2Velocities = new ArrayList();

			k3Forces = new ArrayList();
			k3Velocities = new ArrayList();

			k4Forces = new ArrayList();
			k4Velocities = new ArrayList();

		}

		/**
		 * Grows the scratch lists to the particle count. They never shrink, and slot i is
		 * rewritten each step for particle i.
		 */
		public final void allocateParticles() {
			while (s.particles.size() > originalPositions.size()) {
				originalPositions.add(new Vector3D());
				originalVelocities.add(new Vector3D());

				k1Forces.add(new Vector3D());
				k1Velocities.add(new Vector3D());

				k2Forces.add(new Vector3D());
				k2Velocities.add(new Vector3D());

				k3Forces.add(new Vector3D());
				k3Velocities.add(new Vector3D());

				k4Forces.add(new Vector3D());
				k4Velocities.add(new Vector3D());

			}

		}

		/**
		 * Fourth-order Runge-Kutta. Forces and velocities are sampled at the start, twice at the
		 * half step and once at the full step, then combined with weights 1, 2, 2, 1 over 6. Fixed
		 * particles are neither sampled nor moved, but their forces are still cleared.
		 */
		public final void step(float dt) {
			allocateParticles();

			float hdt = dt * 0.5f;

			// store the particles' initial states, 0
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					((Vector3D) originalPositions.get(i)).set(p.position);
					((Vector3D) originalVelocities.get(i)).set(p.velocity);
				}

				p.force.clear();// reset the force, before applying the
				// forces
			}
			s.applyForces();

			// store the particles' initial k1
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					((Vector3D) k1Forces.get(i)).set(p.force);
					((Vector3D) k1Velocities.get(i)).set(p.velocity);
				}

				p.force.clear();// reset the force, before applying the
				// forces
			}

			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					Vector3D originalPosition = (Vector3D) originalPositions
							.get(i);
					Vector3D k1Velocity = (Vector3D) k1Velocities.get(i);
					p.position.x = originalPosition.x + k1Velocity.x * hdt;
					p.position.y = originalPosition.y + k1Velocity.y * hdt;
					p.position.z = originalPosition.z + k1Velocity.z * hdt;

					Vector3D originalVelocity = (Vector3D) originalVelocities
							.get(i);
					Vector3D k1Force = (Vector3D) k1Forces.get(i);
					p.velocity.x = originalVelocity.x + k1Force.x * hdt
							/ p.mass;
					p.velocity.y = originalVelocity.y + k1Force.y * hdt
							/ p.mass;
					p.velocity.z = originalVelocity.z + k1Force.z * hdt
							/ p.mass;
				}
			}

			// store the particles' initial k2
			s.applyForces();
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					((Vector3D) k2Forces.get(i)).set(p.force);
					((Vector3D) k2Velocities.get(i)).set(p.velocity);
				}

				p.force.clear();// reset the force, before applying the
				// forces
			}
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					Vector3D originalPosition = (Vector3D) originalPositions
							.get(i);
					Vector3D k2Velocity = (Vector3D) k2Velocities.get(i);
					p.position.x = originalPosition.x + k2Velocity.x * hdt;
					p.position.y = originalPosition.y + k2Velocity.y * hdt;
					p.position.z = originalPosition.z + k2Velocity.z * hdt;

					Vector3D originalVelocity = (Vector3D) originalVelocities
							.get(i);
					Vector3D k2Force = (Vector3D) k2Forces.get(i);
					p.velocity.x = originalVelocity.x + k2Force.x * hdt
							/ p.mass;
					p.velocity.y = originalVelocity.y + k2Force.y * hdt
							/ p.mass;
					p.velocity.z = originalVelocity.z + k2Force.z * hdt
							/ p.mass;
				}
			}

			// store the particles' initial k3
			s.applyForces();
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					((Vector3D) k3Forces.get(i)).set(p.force);
					((Vector3D) k3Velocities.get(i)).set(p.velocity);
				}

				p.force.clear();// reset the force, before applying the
				// forces
			}
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					Vector3D originalPosition = (Vector3D) originalPositions
							.get(i);
					Vector3D k3Velocity = (Vector3D) k3Velocities.get(i);
					// The fourth sample is taken a full dt from the start, using the third
					// sample's velocity and force.
					p.position.x = originalPosition.x + k3Velocity.x * dt;
					p.position.y = originalPosition.y + k3Velocity.y * dt;
					p.position.z = originalPosition.z + k3Velocity.z * dt;

					Vector3D originalVelocity = (Vector3D) originalVelocities
							.get(i);
					Vector3D k3Force = (Vector3D) k3Forces.get(i);
					p.velocity.x = originalVelocity.x + k3Force.x * dt / p.mass;
					p.velocity.y = originalVelocity.y + k3Force.y * dt / p.mass;
					p.velocity.z = originalVelocity.z + k3Force.z * dt / p.mass;
				}
			}

			// store the particles' initial k4
			s.applyForces();
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);

				if (p.isFree()) {
					((Vector3D) k4Forces.get(i)).set(p.force);
					((Vector3D) k4Velocities.get(i)).set(p.velocity);
				}
			}

			// step forward
			for (int i = 0; i < s.particles.size(); ++i) {
				Particle p = (Particle) s.particles.get(i);
				// Age advances for every particle, fixed or free.
				p.age += dt;

				if (p.isFree()) {
					Vector3D originalPosition = (Vector3D) originalPositions
							.get(i);
					Vector3D k1Velocity = (Vector3D) k1Velocities.get(i);
					Vector3D k2Velocity = (Vector3D) k2Velocities.get(i);
					Vector3D k3Velocity = (Vector3D) k3Velocities.get(i);
					Vector3D k4Velocity = (Vector3D) k4Velocities.get(i);
					p.position.x = originalPosition.x
							+ dt
							/ 6
							* (k1Velocity.x + 2 * k2Velocity.x + 2
									* k3Velocity.x + k4Velocity.x);
					p.position.y = originalPosition.y
							+ dt
							/ 6
							* (k1Velocity.y + 2 * k2Velocity.y + 2
									* k3Velocity.y + k4Velocity.y);
					p.position.z = originalPosition.z
							+ dt
							/ 6
							* (k1Velocity.z + 2 * k2Velocity.z + 2
									* k3Velocity.z + k4Velocity.z);

					Vector3D originalVelocity = (Vector3D) originalVelocities
							.get(i);
					Vector3D k1Force = (Vector3D) k1Forces.get(i);
					Vector3D k2Force = (Vector3D) k2Forces.get(i);
					Vector3D k3Force = (Vector3D) k3Forces.get(i);
					Vector3D k4Force = (Vector3D) k4Forces.get(i);
					p.velocity.x = originalVelocity.x + dt
							/ (6 * p.mass)
							* (k1Force.x + 2 * k2Force.x + 2 * k3Force.x + k4Force.x);
					p.velocity.y = originalVelocity.y + dt
							/ (6 * p.mass)
							* (k1Force.y + 2 * k2Force.y + 2 * k3Force.y + k4Force.y);
					p.velocity.z = originalVelocity.z + dt
							/ (6 * p.mass)
							* (k1Force.z + 2 * k2Force.z + 2 * k3Force.z + k4Force.z);
				}

			}

		}

	}

	/**
	 * A Spring connects two Particles, and acts upon them with a force
	 * proportional to its extension.
	 */
	public class Spring implements Force {

		/**
		 * Strength (stiffness) of the spring.
		 */
		float springConstant;

		/**
		 * Damping of the spring.
		 */
		float damping;

		/**
		 * Rest length of the spring.
		 */
		float restLength;

		float stress;

		/**
		 * One end of the spring.
		 */
		Particle a;

		/**
		 * The other end of the spring.
		 */
		Particle b;

		/**
		 * Whether this spring is on.
		 */
		boolean on;

		/**
		 * Creates a spring that connects the two particles with the specified
		 * strength, damping, and rest length.
		 * 
		 * @param a
		 *            String is attached to this particle on one end.
		 * @param b
		 *            String is attached to this particle on the other end.
		 * @param strength
		 *            Spring constant (Hooke's Law).
		 * @param damping
		 *            Damping factor simulates internal friction of spring.
		 * @param length
		 *            Rest length of the spring.
		 */
		public Spring(Particle a, Particle b, float strength, float damping,
				float length) {
			this.springConstant = strength;
			this.damping = damping;
			restLength = length;

			this.a = a;
			this.b = b;
			on = true;
		}

		/**
		 * Turns the spring off.
		 */
		public final void turnOff() {
			on = false;
		}

		/**
		 * Turns the spring on.
		 */
		public final void turnOn() {
			on = true;
		}

		/**
		 * Returns whether the spring is on.
		 * 
		 * @return True if the spring is on, false otherwise.
		 */
		public final boolean isOn() {
			return on;
		}

		/**
		 * Returns whether the spring is off.
		 * 
		 * @return True if the spring is off, false otherwise.
		 */
		public final boolean isOff() {
			return !on;
		}

		/**
		 * Gets the particle at the first end of the spring.
		 * 
		 * @return The first of the two particles to which this spring is
		 *         attached.
		 */
		public final Particle getOneEnd() {
			return a;
		}

		/**
		 * Gets the particle at the other end of the spring to that given by
		 * getOneEnd().
		 * 
		 * @return The second of the two particles to which this spring is
		 *         attached.
		 */
		public final Particle getTheOtherEnd() {
			return b;
		}

		public final Vector3D getMidPoint() {
			// Returns a new vector on each call.
			Vector3D midPoint = new Vector3D();
			midPoint.setX(0.5f * (a.position().x() + b.position().x()));
			midPoint.setY(0.5f * (a.position().y() + b.position().y()));
			midPoint.setZ(0.5f * (a.position().z() + b.position().z()));
			return midPoint;
		}

		// returns the division - 1 inner points that split the spring into
		// equal parts
		public final Vector3D[] getPoints(int division) {
			// division must be at least 1. For division 8 on a bar from (0,0) to (80,0) the points
			// are at x = 10, 20, ..., 70.
			Vector3D[] points = new Vector3D[division - 1];
			float xDiff = b.position().x() - a.position().x();
			float yDiff = b.position().y() - a.position().y();
			float zDiff = b.position().z() - a.position().z();
			for (int k = 0; k < division - 1; k++) {
				points[k] = new Vector3D();
				points[k].setX((a.position().x()) + (xDiff / division)
						* (k + 1));
				points[k].setY((a.position().y()) + (yDiff / division)
						* (k + 1));
				points[k].setZ((a.position().z()) + (zDiff / division)
						* (k + 1));
			}

			return points;
		}

		/**
		 * Returns the current length of the spring.
		 * 
		 * @return Current length of the spring.
		 */
		public final float currentLength() {
			return a.position().distanceTo(b.position());
		}

		/**
		 * Returns the rest length of the spring.
		 * 
		 * @return Rest length of the spring.
		 */
		public final float restLength() {
			return restLength;
		}

		/**
		 * Returns the strength of the spring.
		 * 
		 * @return Strength of the spring.
		 */
		public final float strength() {
			return springConstant;
		}

		/**
		 * Modifies the strength of the spring.
		 * 
		 * @param k
		 *            New strength of the spring.
		 */
		public final void setStrength(float k) {
			springConstant = k;
		}

		/**
		 * Returns damping of the spring.
		 * 
		 * @return Damping of the spring.
		 */
		public final float damping() {
			return damping;
		}

		/**
		 * Modifies the damping of the spring.
		 * 
		 * @param d
		 *            The new damping of the spring.
		 */
		public final void setDamping(float d) {
			damping = d;
		}

		/**
		 * Modifies the rest-length of the spring.
		 * 
		 * @param l
		 *            New rest-length for the spring.
		 */
		public final void setRestLength(float l) {
			restLength = l;
		}

		/**
		 * Applies spring force to the spring particles.
		 */
		public final void apply() {
			if (on == true) {
				if (a.isFree() || (b.isFree())) {

					float a2bX = a.position().x - b.position().x;
					float a2bY = a.position().y - b.position().y;
					float a2bZ = a.position().z - b.position().z;

					float a2bDistance = (float) Math.sqrt(a2bX * a2bX + a2bY
							* a2bY + a2bZ * a2bZ);
					float a2bNormX, a2bNormY, a2bNormZ;

					if (a2bDistance == 0) {
						a2bNormX = 0;
						a2bNormY = 0;
						a2bNormZ = 0;
					} else {
						a2bNormX = a2bX / a2bDistance;
						a2bNormY = a2bY / a2bDistance;
						a2bNormZ = a2bZ / a2bDistance;
					}

					// spring force is proportional to how much it stretched
					float springForce = -(a2bDistance - restLength)
							* springConstant;
					// Stress is the signed spring force: with strength 60000 and rest length 100,
					// a bar stretched to 101 carries -60000 and one squeezed to 99 carries +60000.
					// It is updated only while the spring is on and at least one end is free.
					this.stress = springForce;

					// netForce is added on both ends even when an end is fixed, which is what lets
					// draw show reactions at supports.
					a.netForce.add(springForce * a2bNormX, springForce
							* a2bNormY, springForce * a2bNormZ);
					b.netForce.add(-springForce * a2bNormX, -springForce
							* a2bNormY, -springForce * a2bNormZ);

					// calculate velocity difference for damping
					float dvX = a.velocity().x() - b.velocity().x();
					float dvY = a.velocity().y() - b.velocity().y();
					float dvZ = a.velocity().z() - b.velocity().z();

					// calculate damping force
					float dampingForce = -damping
							* (a2bNormX * (dvX) + a2bNormY * (dvY) + a2bNormZ
									* (dvZ));

					// sum forces
					float r = springForce + dampingForce;

					if (a.isFree()) {
						a.force().add(r * a2bNormX, r * a2bNormY, r * a2bNormZ);
					}
					if (b.isFree()) {
						b.force().add(-r * a2bNormX, -r * a2bNormY, -r
								* a2bNormZ);
					}

				}
			}
		}

		/**
		 * Modifies positions of particles so that they don't violate spring
		 * constraints.
		 */
		protected void applySpringConstraints() {

			Vector3D diffVec = new Vector3D();
			diffVec.setX(a.position().x() - b.position().x());
			diffVec.setY(a.position().y() - b.position().y());
			diffVec.setZ(a.position().z() - b.position().z());

			float factor = (this.currentLength() - this.restLength())
					/ this.currentLength();

			Particle a = this.getOneEnd();
			Particle b = this.getTheOtherEnd();

			if (factor > 0) {

				a.position().subtract(diffVec.multiplyBy(0.5f * factor));
				b.position().add(diffVec);
			}

			else {

				a.position().subtract(diffVec.multiplyBy(0.5f * factor));
				b.position().add(diffVec);

			}

			// set the position of a and b after modification
			this.setA(a);
			this.setB(b);

		}

		protected void setA(Particle one) {
			a = one;
		}

		protected void setB(Particle two) {
			b = two;
		}

	}

	public class Vector3D {

		/** Vector's X component. */
		float x;

		/** Vector's Y component. */
		float y;

		/** Vector's Z component. */
		float z;

		/**
		 * Creates a 3D vector with initial components <var>x</var>, <var>y</var>,
		 * <var>z</var>.
		 * 
		 * @param x
		 *            x component of the vector.
		 * @param y
		 *            y component of the vector.
		 * @param z
		 *            z component of the vector.
		 */
		public Vector3D(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Creates a 3D vector at the origin.
		 */
		public Vector3D() {
			this.x = 0;
			this.y = 0;
			this.z = 0;
		}

		public Vector3D(Vector3D v) {
			this.x = v.x;
			this.y = v.y;
			this.z = v.z;
		}

		/**
		 * Returns the z component of the vector.
		 * 
		 * @return z component of the vector.
		 */
		public final float z() {
			return z;
		}

		/**
		 * Returns the y component of the vector.
		 * 
		 * @return y component of the vector.
		 */
		public final float y() {
			return y;
		}

		/**
		 * Returns the x component of the vector.
		 * 
		 * @return x component of the vector.
		 */
		public final float x() {
			return x;
		}

		/**
		 * Modifies the x component of the vector.
		 * 
		 * @param d
		 *            New x component of the vector.
		 */
		public final void setX(float d) {
			x = d;
		}

		/**
		 * Modifies the y component of the vector.
		 * 
		 * @param d
		 *            New y component of the vector.
		 */
		public final void setY(float d) {
			y = d;
		}

		/**
		 * Modifies the z component of the vector.
		 * 
		 * @param d
		 *            New z component of the vector.
		 */
		public final void setZ(float d) {
			z = d;
		}

		/**
		 * Modifies the components of the vector.
		 * 
		 * @param xx
		 *            New x component of the vector.
		 * @param yy
		 *            New y component of the vector.
		 * @param zz
		 *            New z component of the vector.
		 */
		public final void set(float xx, float yy, float zz) {
			x = xx;
			y = yy;
			z = zz;
		}

		/**
		 * Modifies the components of the vector given a new vector.
		 * 
		 * @param v
		 *            New vector.
		 */
		public final void set(Vector3D v) {
			x = v.x;
			y = v.y;
			z = v.z;
		}

		/**
		 * Adds a vector to this vector.
		 * 
		 * @param v
		 *            Vector to be added.
		 */
		public final void add(Vector3D v) {
			x += v.x;
			y += v.y;
			z += v.z;
		}

		/**
		 * Takes a vector from this vector.
		 * 
		 * @param v
		 *            Vector to be taken.
		 */
		public final void subtract(Vector3D v) {
			x -= v.x;
			y -= v.y;
			z -= v.z;
		}

		/**
		 * Adds 3 components to this vector.
		 * 
		 * @param xx
		 *            x component of vector to be added.
		 * @param yy
		 *            y component of vector to be added.
		 * @param zz
		 *            z component of vector to be added.
		 */
		public final void add(float xx, float yy, float zz) {
			x += xx;
			y += yy;
			z += zz;
		}

		/**
		 * Takes 3 components from this vector.
		 * 
		 * @param xx
		 *            x component of vector to be subtracted.
		 * @param yy
		 *            y component of vector to be subtracted.
		 * @param zz
		 *            z component of vector to be subtracted.
		 */
		public final void subtract(float xx, float yy, float zz) {
			x -= xx;
			y -= yy;
			z -= zz;
		}

		/**
		 * Scales this vector in place and returns it, so chained calls change the original.
		 */
		public final Vector3D multiplyBy(float f) {
			x *= f;
			y *= f;
			z *= f;
			return this;
		}

		/**
		 * Returns the distance to another vector.
		 * 
		 * @param v
		 *            Other vector.
		 * @return Distance to other vector.
		 */
		public final float distanceTo(Vector3D v) {
			return (float) Math.sqrt(distanceSquaredTo(v));
		}

		/**
		 * Returns the distance squared to another vector.
		 * 
		 * @param v
		 *            Other vector.
		 * @return Distance squared to other vector.
		 */
		public final float distanceSquaredTo(Vector3D v) {
			float dx = x - v.x, dy = y - v.y, dz = z - v.z;
			return dx * dx + dy * dy + dz * dz;
		}

		/**
		 * Returns the distance to another point.
		 * 
		 * @param xx
		 *            Other point x component.
		 * @param yy
		 *            Other point y component.
		 * @param zz
		 *            Other point z component.
		 * @return Distance to other point.
		 */
		public final float distanceTo(float xx, float yy, float zz) {
			float dx = x - xx, dy = y - yy, dz = z - zz;
			return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		}

		/**
		 * Returns the dot product with another vector.
		 * 
		 * @param v
		 *            Other vector.
		 * @return The dot product with the other vector.
		 */
		public final float dot(Vector3D v) {
			return x * v.x + y * v.y + z * v.z;
		}

		/**
		 * Returns the length of the vector.
		 * 
		 * @return The length of the vector.
		 */
		public final float length() {
			return (float) Math.sqrt(x * x + y * y + z * z);
		}

		/**
		 * Returns the length squared of the vector.
		 * 
		 * @return The length squared of the vector.
		 */
		public final float lengthSquared() {
			return x * x + y * y + z * z;
		}

		/**
		 * Clears the vector.
		 */
		public final void clear() {
			x = 0f;
			y = 0f;
			z = 0f;
		}

		/**
		 * Returns a string representation of the vector.
		 * 
		 * @return The string representation of the vector.
		 */
		public final String toString() {
			return "(" + x + ", " + y + ", " + z + ")";
		}

		public final Vector3D cross(Vector3D b) {
			return new Vector3D(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y
					- y * b.x);
		}

		/**
		 * Exact comparison; tiny non-zero components count as non-zero.
		 */
		public boolean isZero() {
			if (x == 0f && y == 0f && z == 0f) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Velocity Verlet integrator, selected by setModel for the main system. It never writes
	 * oldPosition, so that field keeps the creation position.
	 */
	public class VerletIntegrator implements Integrator {

		ParticleSystem s;

		/**
		 * Each step is split into N substeps. With timeStep 0.1 each substep is 0.1 / 200 =
		 * 0.0005, and applyForces runs 200 times per frame.
		 */
		float N = 200.0f;
		float t = 0f;

		/**
		 * Creates a Verlet integrator for the given particle system.
		 */
		public VerletIntegrator(ParticleSystem s) {
			this.s = s;
		}

		/**
		 * Updates the position and velocity of attached particles according to
		 * a given length of time and the accumulated forces.
		 * 
		 * @param dt
		 *            length of time to move particle positions by.
		 */
		public void step(float dt) {
			//中点Verlet积分
			for (int i = 0; i < N; i++) {
				// The first half reads the forces of the previous substep's applyForces; they are
				// cleared just before the new ones are computed, so the netForce and spring
				// stress read by draw come from the last substep's applyForces.
				t = dt / N;
				float dtSq = 0.5f * t * t;

				for (int j = 0; j < s.numberOfParticles(); j++) {
					Particle p = s.getParticle(j);
					if (p.isFree()) {

						// m inverse
						float ax = p.force().x() * p.invMass();
						float ay = p.force().y() * p.invMass();
						float az = p.force().z() * p.invMass();

						// First half of the update: advance the position with the current velocity
						// and acceleration, then add half the velocity change. The other half is
						// added after the new forces are computed.
						p.position().add(p.velocity().x() * t,
								p.velocity().y() * t, p.velocity().z() * t);

						// p(t+dt)=p(t)+v(t)*dt+a(t)*0.5*dt^2
						p.position().add(ax * dtSq, ay * dtSq, az * dtSq);

						// v(t+0.5dt)=v(t)+0.5a(t)dt
						p.velocity().add(0.5f * ax * t, 0.5f * ay * t,
								0.5f * az * t);
					}
				}

				// compute new forces
				s.clearForces();
				s.applyForces();

				// now complete the velocity
				for (int j = 0; j < s.numberOfParticles(); ++j) {
					Particle p = s.getParticle(j);
					if (p.isFree()) {

						float ax = p.force().x() / (p.mass);
						float ay = p.force().y() / (p.mass);
						float az = p.force().z() / (p.mass);

						p.velocity().add(0.5f * ax * t, 0.5f * ay * t,
								0.5f * az * t); // v(t+dt)=v(t+0.5*dt)+0.5*a(t+dt)*dt
					}
				}

			}
		}
	}

	/**
	 * Modified Verlet algorithm used as particle integrator VERLETPOS
	 */
	public class VerletPos implements Integrator {
		ParticleSystem s;
		/**
		 * 30 substeps per call.
		 */
		float N = 30;
		float t = 0f;
		Vector3D tempPos = new Vector3D();

		public VerletPos(ParticleSystem s) {
			this.s = s;
		}

		/**
		 * Position Verlet: velocity is implied by position minus oldPosition, so oldPosition must
		 * be seeded. The five-argument makeParticle sets it to the start position, which gives
		 * zero initial velocity.
		 */
		public void step(float dt) {
			for (int i = 0; i < N; i++) {
				s.clearForces();
				s.applyForces();
				t = dt / N;
				float dtSq = t * t;

				for (int j = 0; j < s.numberOfParticles(); j++) {
					Particle p = s.getParticle(j);
					if (p.isFree()) {

						// m inverse
						float ax = p.force().x() * p.invMass();
						float ay = p.force().y() * p.invMass();
						float az = p.force().z() * p.invMass();
						// tempPos keeps X(t) so it can become oldPosition after the move.
						tempPos.set(p.position().x(), p.position().y(), p
								.position().z());
						// X(t+dt)=X(t)+(X(t)-X(t-dt))+a(t)*dt^2
						p.position().add(
								p.position().x() - p.oldPosition().x(),
								p.position().y() - p.oldPosition().y(),
								p.position().z() - p.oldPosition().z());
						p.position().add(ax * dtSq, ay * dtSq,
								az * dtSq);
						// X(t-dt) <- X(t)
						p.oldPosition().set(tempPos.x(), tempPos.y(),
								tempPos.z());
					}
				}
			}

		}
	}

	/**
	 * Generic interface for a force that can be applied to (a group of)
	 * particles.
	 * 
	 */
	public interface Force {

		/**
		 * Turns the force off.
		 */
		public void turnOff();

		/**
		 * Turns the force on.
		 */
		public void turnOn();

		/**
		 * Returns whether the force is on.
		 * 
		 * @return True if the force is on, false otherwise.
		 */
		public boolean isOn();

		/**
		 * Returns whether the force is off.
		 * 
		 * @return True if the force is off, false otherwise.
		 */
		public boolean isOff();

		/**
		 * Applies the force to the particles on which this force operates.
		 */
		public void apply();
	}

}
