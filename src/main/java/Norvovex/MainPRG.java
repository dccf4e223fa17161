/*
 * Runs a MIDlet whose ManagerCanvas menus can launch simulated football matches, drawn in a
 * fixed-point 3D projection. startApp shows the canvas and starts a thread whose run enters
 * MainLoop, which loads resources and calls processState every frame. processState paints the
 * screen named by screenMode, reads input and, once a match is launched, calls handlePhase, which
 * runs playMatch directly for a friendly or through resolveRound for a cup round. Each playMatch
 * frame updates both sides through updateUnitGroup, moves the ball with updateBall, follows the
 * action with moveCamera, applies stoppages, goals and the clock in updateGameState, then draws.
 * Entry 0 of per-unit arrays such as grabbedUnit, holdTimer, leader, targetIndex and lastAction
 * holds a match-wide ball register rather than a value for slot 0.
 */
package Norvovex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AnimSet;
import unnamed.ManagerCanvas;

/**
 * Match engine and menu loop of the MIDlet. Every unit lives in parallel arrays of 23 slots. Slot
 * 0 is the ball, slots 1–11 are side 0 and slots 12–22 are side 1, so unit j of side i is j+11*i.
 * playMatch makes slot 1 of each side (1 and 12) the keeperType unit.
 */
public class MainPRG extends MIDlet implements Runnable
{
    /**
     * initUnit sets this to unit minus 11*side, so it runs 1..11 within a side. It selects the
     * formation spot in startXs/startYs, and minus one it is the squad row that swapRecords reads
     * and writes.
     */
    public byte[] slotIndex;
    /**
     * weightA, weightB and weightC are loaded from the squad's stamina, defence and attack arrays
     * by swapRecords. shouldYield draws a random number below one of them, chosen by which third
     * of the pitch the unit stands in.
     */
    public short[] weightA;
    public short[] weightB;
    public short[] weightC;
    /**
     * initUnit sets 50 for side 0 and 150 for side 1.
     */
    public short[] teamBias;
    /**
     * Side 0 or 1 for units and -1 for the ball. sides[sideOf[u]] gives the direction that unit
     * attacks.
     */
    public short[] sideOf;
    /**
     * Entry 0 is the last unit that touched the ball. updateGameState signs each stoppage from
     * that unit's side, so the restart goes to the other side, and drawHud names this unit when
     * nothing else is shown.
     */
    public short[] targetIndex;
    /**
     * Entry 0 is the unit in contact with the ball, 0 when the ball is loose. A unit's own entry
     * counts frames of unbroken contact: playMatch increments it while attackedThisFrame is set
     * and clears it when contact lapses.
     */
    public short[] grabbedUnit;
    /**
     * Entry 0 is the unit carrying the ball in its hands, from a keeper catch or a throw-in.
     * Per-unit entries count frames as with grabbedUnit, and updateUnit forces a release after 60
     * of them.
     */
    public short[] holdTimer;
    /**
     * Frames a unit must wait before it can take the ball. kickBall gives the kicker 10, a
     * dispossessed holder also gets 10, and updateUnitStep counts it down.
     */
    public short[] cooldown;
    /**
     * Entry 0 is the target of the last kick: a teammate index for a pass, otherwise 0, -1 or -2.
     * Taking the ball resets it to 0.
     */
    public short[] lastAction;
    /**
     * Teammate that pickTarget would pass to, found in query mode. drawUnit marks it for a human
     * holder, and placeTaker aims a restart at it.
     */
    public short[] passTarget;
    /**
     * nearestA and nearestB are the two teammates found by findNeighbors. pickTarget passes to one
     * of them, or shoots when both are 0.
     */
    public short[] nearestA;
    public short[] nearestB;
    /**
     * Home spot: the formation spot from startXs/startYs plus the drift toward the ball, rebuilt
     * by updateHomeTarget on every update.
     */
    public int[] pushX;
    public int[] pushY;
    /**
     * Offset toward the ball's quarter of the pitch, zero during a goal kick.
     */
    public int[] driftX;
    public int[] driftY;
    /**
     * Vector from the unit to a lead point ahead of the ball (ball velocity >>3 in findTargets).
     * drawUnit takes its signs to turn idle and grabbing units toward the ball, and checkSwap
     * compares its signs with the pressed keys.
     */
    public int[] deltaX;
    public int[] deltaY;
    /**
     * Where steerToTarget heads the unit. The AI, restart, boundary and kickoff code rewrite it on
     * each update.
     */
    public int[] targetX;
    public int[] targetY;
    /**
     * posX runs along the pitch with goal lines at ±6000, posY across it with touchlines at ±3000,
     * and posZ is height above the ground. updatePhysics adds velocity >>4 per update on screen
     * and >>2 off screen.
     */
    public int[] posX;
    public int[] posZ;
    public int[] posY;
    /**
     * Point a restart taker aims at. kickBall with target -2 shoots toward it, and drawUnit draws
     * a line to it for a human taker.
     */
    public int[] aimX;
    public int[] aimY;
    /**
     * Last projected screen position, written by drawUnit and read for the charge bar and markers.
     */
    public int[] screenX;
    public int[] screenY;
    public int[] velX;
    public int[] velZ;
    public int[] velY;
    /**
     * Cached absolute velocities. kickBall, saveShot, jumpAtBall and grounded updatePhysics
     * refresh all three, while an airborne update refreshes only absVelZ, so they can trail
     * velX/velY after other writes.
     */
    public int[] absVelX;
    public int[] absVelZ;
    public int[] absVelY;
    /**
     * Facing per axis as -1, 0 or 1. It picks animations, places the carried ball 64 ahead in
     * attachBall and limits findNeighbors when forwardOnly is set.
     */
    public int[] stepX;
    public int[] stepY;
    /**
     * Angle in degrees of a restart taker around the ball. orbitUnit and placeTaker derive
     * aimX/aimY and the taker's standing point from it.
     */
    public int[] heading;
    /**
     * Vertical pixel offset added when drawing the sprite. The code here only ever sets it to 0.
     */
    public short[] animOffset;
    /**
     * frameIndex is the current entry of currentAnim. frameAccum gathers 1/256 steps of a frame
     * until it passes 256.
     */
    public byte[] frameIndex;
    public short[] frameAccum;
    /**
     * One of the STATE_ codes. It is changed through setState, and directly by updateUnitStep and
     * drawUnit.
     */
    public byte[] state;
    /**
     * order is each slot's draw rank. sortUnits rebuilds sortedIndex as its inverse, so
     * sortedIndex[r] is the slot drawn in position r.
     */
    public byte[] order;
    /**
     * Kick power built while fire is held, stopping at 30. A release below 15 passes, and 15 or
     * more shoots.
     */
    public byte[] charge;
    /**
     * Set to 1 by a fire press. The next release with it set triggers the holder's kick or a
     * challenge, and then it is cleared.
     */
    public byte[] attacking;
    public byte[] sortedIndex;
    /**
     * Speed added per axis by boostUnit while spin is nonzero: 300 by default, 325 for a
     * substituted keeper and 200 once injured.
     */
    public short[] runSpeed;
    /**
     * yellowCards, redCards and injured are copied to and from the squad arrays by swapRecords,
     * with injured stored in playerGoals.
     */
    public byte[] yellowCards;
    public byte[] redCards;
    public byte[] injured;
    public byte[] displayNumber;
    /**
     * keeperType for slot 1 of each side. Every other slot keeps the array default 0.
     */
    public byte[] unitType;
    public String[] unitName;
    public String[] label;
    /**
     * updatePhysics sets onScreen when the unit is within 1800 along x and 2650 along y of the
     * camera, which selects the finer physics step and drawing. drawUnit sets visible and
     * clickable from the screen projection, and linkTarget only hands control to clickable units.
     */
    public boolean[] onScreen;
    public boolean[] visible;
    public boolean[] clickable;
    public boolean[] fireHeld;
    /**
     * updateHomeTarget writes nearHome, closeToHome and ballNearHome, and updateZones writes
     * inOwnBox, inEnemyBox and nearEnemyGoal.
     */
    public boolean[] nearHome;
    public boolean[] inOwnBox;
    public boolean[] inEnemyBox;
    public boolean[] nearEnemyGoal;
    public boolean[] ballNearHome;
    public boolean[] closeToHome;
    /**
     * Cleared when a sent-off unit finishes walking off. Dead units are skipped by updates,
     * drawing, neighbour searches and restart taker choice.
     */
    public boolean[] alive;
    /**
     * Gap to the target, written by steerToTarget and stored as short.
     */
    public short[] distX;
    public short[] distY;
    /**
     * Direction input per axis. Human keys set ±4 and steerToTarget sets ±1. updateUnitStep moves
     * it one step toward 0 each frame unless fire is held, and boostUnit pushes along its sign.
     */
    public short[] spinY;
    public short[] spinX;
    /**
     * Entry 0 is the unit taking the current restart or kickoff, and kickBall clears it.
     */
    public byte[] leader;
    /**
     * Last pressed x and y directions, kept across frames by checkSwap.
     */
    public short lastSpinY;
    public short lastSpinX;
    /**
     * Frames left of a slide tackle. While positive, updatePhysics skips ground friction and
     * evaluateTarget offers no new tackle.
     */
    public short[] stunTimer;
    /**
     * Actions evaluateTarget offers for this frame: wantRetreat is a slide tackle, wantMove
     * STATE_LEFT and wantAttack STATE_RIGHT.
     */
    public boolean[] wantRetreat;
    public boolean[] wantMove;
    public boolean[] wantAttack;
    /**
     * Unit credited with the next goal, set when a unit takes the ball.
     */
    public int lastActor;
    /**
     * Substitution in progress. incomingPlayer is the 1-based squad position coming on and
     * outgoingUnit the unit walking off; checkField sets both and clearSelection resets them.
     */
    public byte incomingPlayer;
    public byte outgoingUnit;
    /**
     * Slot within the kicking side of its kickoff taker, which setupKickoff finds by counting down
     * from 10.
     */
    public byte lastIndex;
    public byte keeperType;
    public boolean isEvenTurn;
    public String popupText;
    /**
     * Cycles through 0..5. A unit that is not visible is updated only on frames where this equals
     * its index mod 6.
     */
    public int frameTick;
    /**
     * Angle fed to cosDeg for the penalty taker's sway. It advances 15 per frame, and placeTaker
     * resets it.
     */
    public int spinCounter;
    public int restartKind;
    /**
     * AI skill for the side being updated: 50 for a human side and skillBase for a computer side.
     * setupKickoff recomputes skillBase at each kickoff.
     */
    public int skill;
    public int skillBase;
    /**
     * Units the camera and HUD follow: bookedUnit after a yellow card, sentOffUnit after a second
     * one and scoringUnit after a goal. 0 means none.
     */
    public int bookedUnit;
    public int sentOffUnit;
    public int scoringUnit;
    /**
     * Extra frames before a restart. updateGameState restarts once restartTicks passes
     * delayTimer+15.
     */
    public int delayTimer;
    public boolean drawPending;
    /**
     * Restart flags derived every frame from restartKind.
     */
    public boolean isThrowIn;
    public boolean isGoalKick;
    public boolean isCorner;
    public boolean isFreeKick;
    public boolean isPenalty;
    public boolean isKickoff;
    /**
     * Ball position that updatePosition saves when a stoppage is detected. beginRestart places the
     * ball from it.
     */
    public int startX;
    public int startY;
    /**
     * While false no unit can take the ball. beginRestart clears it for a goal kick, and
     * updateKeeper sets it once the keeper reaches its spot.
     */
    public boolean canSpawn;
    /**
     * Set by handlePhase when the match menu resumes play, which ends runPauseMenu.
     */
    public boolean finished;
    /**
     * Set by updateUnitStep when a unit touches the ball this frame. playMatch reads it after
     * updateGameState.
     */
    public boolean attackedThisFrame;
    /**
     * Match over. playMatch then runs 31 more frames before leaving.
     */
    public boolean roundEnd;
    /**
     * messageTimer counts down only while this is true. A restart sets it when the taker touches
     * the ball, except for a goal kick, where the keeper reaching its spot sets it.
     */
    public boolean stopped;
    public boolean canAct;
    /**
     * Frames counted after roundEnd.
     */
    public int pauseTicks;
    /**
     * halvesPlayed counts finished halves and restarts at 0 for extra time. halfDuration is the
     * half length in matchClock units.
     */
    public int halvesPlayed;
    public int halfDuration;
    /**
     * Nearest unit to the ball of the side being updated and its distance, rebuilt by findTargets
     * every frame. Only closestIndex may take the ball.
     */
    public int closestIndex;
    public int minDist;
    /**
     * idleTicks counts frames with nobody touching the ball. stallTicks counts frames after a
     * goal, and the kickoff comes when it passes 60.
     */
    public int idleTicks;
    public int stallTicks;
    /**
     * 0 in play. After a goal it holds the sign of the end the ball went in, and it is -1 before
     * the first kickoff. setupKickoff turns it into the kickoff's restartType.
     */
    public int phase;
    /**
     * Frames since the stoppage began, counted by updateGameState while no substitution walk is in
     * progress.
     */
    public int restartTicks;
    /**
     * Pending stoppage, with the kind in the magnitude. 1 is the ball over a side line. 2 and 3
     * are over an end line: 2 when the last toucher attacks that end, 3 otherwise. 4 is a foul, 5
     * is a foul in the box or a shootout kick, and 20 is the half-time break. The sign is minus
     * the last toucher's sides value, except kind 3, which uses plus. beginRestart copies it into
     * restartType and clears it.
     */
    public int pendingStoppage;
    /**
     * 1 after a foul and 2 after a foul inside the fouled holder's attacking box. updateGameState
     * turns it into a free kick or a penalty, and beginRestart and setupKickoff clear it.
     */
    public int foulKind;
    /**
     * Zero in open play. While a restart is being taken it holds the former pendingStoppage, and
     * for a kickoff 10*phase. Its magnitude drives isThrowIn..isKickoff every frame.
     */
    public int restartType;
    /**
     * Frames of restart message. While it is positive kickBall refuses every kick, the human
     * cannot steer and updateGameState accrues added time.
     */
    public int messageTimer;
    /**
     * Catch-window bonuses computed per attempt in updateUnitStep.
     */
    public short bonusSpeed;
    public short bonusDist;
    public short bonusAngle;
    /**
     * Codes stored in state. STATE_BALL is used only for slot 0.
     */
    public byte STATE_IDLE;
    public byte STATE_MOVE;
    public byte STATE_KICK;
    public byte STATE_DIVE;
    public byte STATE_RECOVER;
    public byte STATE_HOLD;
    public byte STATE_TACKLE;
    public byte STATE_GRAB;
    public byte STATE_LEFT;
    public byte STATE_RIGHT;
    public byte STATE_CELEBRATE;
    public byte STATE_BALL;
    /**
     * Elapsed time in the half, read as milliseconds by formatTime. addedTime grows during
     * stoppages and extends the half beyond halfDuration.
     */
    public int matchClock;
    public int addedTime;
    /**
     * Shootout kicks set up so far. A kick set up on an even turn number is taken by side 1.
     */
    public int turnNumber;
    public boolean inAddedTime;
    public boolean extraTime;
    public boolean isShootout;
    /**
     * Shootout countdown: a positive value counts down, 0 sets up the next kick and -1 means idle.
     */
    public int shootoutDelay;
    /**
     * Scratch animation that drawUnit picks for the unit being drawn.
     */
    public AnimSet currentAnim;
    public AnimSet animIdle;
    public AnimSet animLeftTurn;
    public AnimSet animRightTurn;
    public AnimSet animRunForward;
    public AnimSet animRunBack;
    public AnimSet animFallLeft;
    public AnimSet animFallRight;
    public AnimSet animStandLeft;
    public AnimSet animStandRight;
    public AnimSet animGuard;
    public AnimSet animSlideLeft;
    public AnimSet animSlideRight;
    public AnimSet animCrouch;
    public AnimSet animWalk;
    public AnimSet animKick;
    public AnimSet animPunch;
    public AnimSet animTurnLeftFast;
    public AnimSet animTurnRightFast;
    public AnimSet animSideStep;
    public AnimSet animHurt;
    public AnimSet animFlinch;
    public AnimSet animTaunt;
    /**
     * Scratch stepping values used by drawGoalNet.
     */
    public int fieldLeft;
    public int fieldTop;
    public int labelX;
    public int labelY;
    /**
     * Screen points projected by drawPitch. drawGoalNet reuses points 13 and 14.
     */
    public int[] polyX;
    public int[] polyY;
    /**
     * Depths of the box side lines. horizonY is 9500 and horizonX 12500, which with centreDepth
     * 11000 are y = -1500 and +1500.
     */
    public int horizonX;
    public int horizonY;
    /**
     * Tile position for the pitch texture, scrolled with the camera.
     */
    public int tileX;
    public int tileY;
    /**
     * Constant second argument of every project3D call.
     */
    public int cameraZ;
    public int trackHalfLen;
    public int trackDepth;
    public int halfWidth;
    public int quarterWidth;
    public int eighthWidth;
    public int sixteenthWidth;
    public int threeQuarterWidth;
    public int centreDepth;
    /**
     * Camera centre in pitch coordinates, eased by moveCamera.
     */
    public int cameraX;
    public int cameraY;
    public int deltaCamX;
    public int deltaCamY;
    /**
     * Side of the user's team. runPauseMenu reloads its tactic after the menu.
     */
    public int focusSide;
    /**
     * Frames left for popupMessage at screen centre.
     */
    public int popupTimer;
    public String popupMessage;
    public Display display;
    public ManagerCanvas canvasHelper;
    /**
     * Set by star or pound during a match. reloadIfNeeded then opens the pause menu.
     */
    public boolean needsReload;

  /**
   * Allocates every per-unit array at 23 slots and sets the state codes and pitch dimensions.
   * playMatch fills the arrays later.
   */
  public MainPRG()
  {
      slotIndex=new byte[23];
      weightA=new short[23];
      weightB=new short[23];
      weightC=new short[23];
      teamBias=new short[23];
      sideOf=new short[23];
      targetIndex=new short[23];
      grabbedUnit=new short[23];
      holdTimer=new short[23];
      cooldown=new short[23];
      lastAction=new short[23];
      passTarget=new short[23];
      nearestA=new short[23];
      nearestB=new short[23];
      pushX=new int[23];
      pushY=new int[23];
      driftX=new int[23];
      driftY=new int[23];
      deltaX=new int[23];
      deltaY=new int[23];
      targetX=new int[23];
      targetY=new int[23];
      posX=new int[23];
      posZ=new int[23];
      posY=new int[23];
      aimX=new int[23];
      aimY=new int[23];
      screenX=new int[23];
      screenY=new int[23];
      velX=new int[23];
      velZ=new int[23];
      velY=new int[23];
      absVelX=new int[23];
      absVelZ=new int[23];
      absVelY=new int[23];
      stepX=new int[23];
      stepY=new int[23];
      heading=new int[23];
      animOffset=new short[23];
      frameIndex=new byte[23];
      frameAccum=new short[23];
      state=new byte[23];
      order=new byte[23];
      charge=new byte[23];
      attacking=new byte[23];
      sortedIndex=new byte[23];
      runSpeed=new short[23];
      yellowCards=new byte[23];
      redCards=new byte[23];
      injured=new byte[23];
      displayNumber=new byte[23];
      unitType=new byte[23];
      unitName=new String[23];
      label=new String[23];
      onScreen=new boolean[23];
      visible=new boolean[23];
      clickable=new boolean[23];
      fireHeld=new boolean[23];
      nearHome=new boolean[23];
      inOwnBox=new boolean[23];
      inEnemyBox=new boolean[23];
      nearEnemyGoal=new boolean[23];
      ballNearHome=new boolean[23];
      closeToHome=new boolean[23];
      alive=new boolean[23];
      distX=new short[23];
      distY=new short[23];
      spinY=new short[23];
      spinX=new short[23];
      leader=new byte[23];
      stunTimer=new short[23];
      wantRetreat=new boolean[23];
      wantMove=new boolean[23];
      wantAttack=new boolean[23];
      lastActor=0;
      keeperType=1;
      popupText="";
      new Thread(this);
      STATE_IDLE=0;
      STATE_MOVE=1;
      STATE_KICK=2;
      STATE_DIVE=4;
      STATE_RECOVER=5;
      STATE_HOLD=6;
      STATE_TACKLE=7;
      STATE_GRAB=8;
      STATE_LEFT=9;
      STATE_RIGHT=10;
      STATE_CELEBRATE=11;
      STATE_BALL=20;
      fieldLeft=0;
      fieldTop=0;
      labelX=0;
      labelY=0;
      polyX=new int[16];
      polyY=new int[16];
      cameraZ=-25000;
      trackHalfLen=6000;
      trackDepth=8000;
      // With trackHalfLen 6000 these are 3000, 1500, 750 and 375, with threeQuarterWidth = 4500
      // and centreDepth = 11000. The pitch spans x ±6000 and y ±3000. All boxes, the goal mouth
      // and the camera limits derive from these, so changing trackHalfLen rescales them together.
      halfWidth=trackHalfLen>>1;
      quarterWidth=halfWidth>>1;
      eighthWidth=quarterWidth>>1;
      sixteenthWidth=eighthWidth>>1;
      threeQuarterWidth=halfWidth+quarterWidth;
      centreDepth=trackDepth+halfWidth;
      needsReload=false;
  }

  public void run()
  {
      MainLoop();
  }

  public void startApp()
  {
      display=Display.getDisplay(this);
      canvasHelper=new ManagerCanvas();
      canvasHelper.footerText=(new StringBuffer()).append(" ").append(getAppProperty("MIDlet-Version")).toString();
      display.setCurrent(canvasHelper);
      new Thread(this).start();
  }

  /**
   * Runs on the thread started by startApp. It loads strings, teams, key bindings, the stored
   * sound setting and the two sounds, then calls processState until exitRequested. Music 1 is
   * restarted whenever it stops, and the loop ends through destroyApp, which saves settings.
   */
  public void MainLoop()
  {
      canvasHelper.initScreen(128,128);
      canvasHelper.color=ManagerCanvas.rgb(255,255,255);
      canvasHelper.resetFrameTimer();
      canvasHelper.buildSinTable();
      canvasHelper.wrapText("/lang01.txt",-1,-1,canvasHelper.labels,0,320);
      canvasHelper.initTeams();
      canvasHelper.loadKeyBindings();
      canvasHelper.openRecordStore("Sound");
      if(canvasHelper.readRecord(1)!="null")
      {
          // Sound is enabled only when record 1 parses to 1.
          canvasHelper.soundEnabled=Integer.parseInt(canvasHelper.readRecord(1))==1;
      }
      canvasHelper.closeStore();
      canvasHelper.openRecordStore("SaveGame1");
      canvasHelper.readRecord(1);
      canvasHelper.closeStore();
      canvasHelper.loadSound(1,"/sound/music.ott",1);
      canvasHelper.loadSound(2,"/sound/whistle.ott",1);
      canvasHelper.loadTitleScreen();
      canvasHelper.computeTeamRatings();
      while(!canvasHelper.exitRequested)
      {
          if(!canvasHelper.isSoundPlaying(1))
          {
              canvasHelper.stopSound(1);
              canvasHelper.playSound(1,100);
          }
          processState();
      }
      canvasHelper.releaseSound(1);
      destroyApp(false);
  }

  /**
   * One menu frame: the screen is painted and input read only when frameDue, then the loop waits
   * for the frame time.
   */
  public final void processState()
  {
      canvasHelper.updateKitImages();
      if(canvasHelper.frameDue)
      {
          // screenMode selects the menu screen to paint. The two cup screens share showCupScreen
          // and differ only in its flag.
          if(canvasHelper.screenMode=="mmen")
              canvasHelper.paintMainMenu();
          else if(canvasHelper.screenMode=="loadcup")
              canvasHelper.paintLoadCup();
          else if(canvasHelper.screenMode=="sflg")
              canvasHelper.paintTeamSelect();
          else if(canvasHelper.screenMode=="mopt")
              canvasHelper.paintMatchOptions();
          else if(canvasHelper.screenMode=="mame")
              canvasHelper.paintMatchMenu();
          else if(canvasHelper.screenMode=="form")
              canvasHelper.paintFormation();
          else if(canvasHelper.screenMode=="csfl")
              canvasHelper.paintCupSetup();
          else if(canvasHelper.screenMode=="ecup")
              canvasHelper.paintCupProgress();
          else if(canvasHelper.screenMode=="opt")
              canvasHelper.paintOptions();
          else if(canvasHelper.screenMode=="lcup")
              canvasHelper.showCupScreen(canvasHelper.currentTeam,false);
          else if(canvasHelper.screenMode=="wcup")
              canvasHelper.showCupScreen(canvasHelper.currentTeam,true);
          // matchLaunched is cleared before handleInput, so handlePhase runs only for a launch
          // requested by this frame's input.
          canvasHelper.matchLaunched=false;
          canvasHelper.handleInput();
          if(canvasHelper.matchLaunched)
              handlePhase();
          canvasHelper.flushFrame();
      }
      // The wait runs whether or not a frame was drawn, which paces the loop.
      canvasHelper.waitForFrame(125);
  }

  /**
   * Plays one cup round. The user's fixture is played, or scored 0–2 if quit, and shown. Then
   * every other fixture is simulated, and the stage is advanced and rescheduled.
   */
  public final void resolveRound()
  {
      int k1=0;
      int l1=0;
      // A bracket of fewer than 16 slots is treated as knockout by simulateResult.
      boolean knockout=canvasHelper.slotCount<16;
      // There are slotCount/2 fixtures, with matchupTeams[0][i] against matchupTeams[1][i].
      for(int i=0;i<canvasHelper.slotCount>>1;i++)
      {
          if(canvasHelper.matchupTeams[0][i]==canvasHelper.currentTeam||canvasHelper.matchupTeams[1][i]==canvasHelper.currentTeam)
          {
              // Only the opponent is loaded. The flag is true when it is the first team of the
              // fixture.
              if(canvasHelper.matchupTeams[0][i]!=canvasHelper.currentTeam)
                  canvasHelper.loadTeam(canvasHelper.matchupTeams[0][i],true);
              if(canvasHelper.matchupTeams[1][i]!=canvasHelper.currentTeam)
                  canvasHelper.loadTeam(canvasHelper.matchupTeams[1][i],false);
              // If matchQuit is set before or during the user's match, that fixture is recorded as
              // 0–2 against the user's team.
              if(!canvasHelper.matchQuit)
                  playMatch(canvasHelper.matchupTeams[0][i],canvasHelper.matchupTeams[1][i]);
              if(canvasHelper.matchQuit)
              {
                  canvasHelper.matchQuit=false;
                  canvasHelper.simulateResult(canvasHelper.matchScore,knockout);
                  if(canvasHelper.matchupTeams[0][i]==canvasHelper.currentTeam)
                  {
                      canvasHelper.matchScore[0]=0;
                      canvasHelper.matchScore[1]=2;
                  }
                  else
                  {
                      canvasHelper.matchScore[1]=0;
                      canvasHelper.matchScore[0]=2;
                  }
              }
              // k1 and l1 keep the user's score for drawVersus, because the later simulations
              // overwrite matchScore.
              k1=canvasHelper.matchScore[0];
              l1=canvasHelper.matchScore[1];
              canvasHelper.recordMatchResult(i);
          }
      }
      canvasHelper.frameDue=true;
      canvasHelper.clearScreen();
      canvasHelper.drawVersus(canvasHelper.selectedTeams[0],canvasHelper.selectedTeams[1],k1,l1);
      canvasHelper.flushFrame();
      // The other fixtures are simulated only after the user's result is on screen.
      for(int j=0;j<canvasHelper.slotCount>>1;j++)
      {
          if(canvasHelper.matchupTeams[0][j]!=canvasHelper.currentTeam&&canvasHelper.matchupTeams[1][j]!=canvasHelper.currentTeam)
          {
              canvasHelper.simulateResult(canvasHelper.matchScore,knockout);
              canvasHelper.recordMatchResult(j);
          }
      }
      ManagerCanvas.sleep(1500);
      canvasHelper.showRoundResults();
      canvasHelper.cupStage++;
      canvasHelper.scheduleRound(canvasHelper.cupStage);
      canvasHelper.sortGroup(canvasHelper.activeGroup);
  }

  /**
   * Acts on the chosen menu item once a launch is flagged: mode 2 plays, mode 3 opens the
   * formation screen and mode 4 raises the exit dialog.
   */
  public final void handlePhase()
  {
      if(canvasHelper.modeIndex==2)
      {
          // Outside a match, mode 2 starts a friendly or a cup round. Inside a match, that is from
          // the pause menu, it only sets finished so runPauseMenu returns to play.
          if(!canvasHelper.inMatch)
          {
              if(canvasHelper.friendlyMatch)
              {
                  playMatch(canvasHelper.selectedTeams[0],canvasHelper.selectedTeams[1]);
                  // needsRefresh means the match was quit, so the score screen is skipped.
                  if(!canvasHelper.needsRefresh)
                      canvasHelper.showScoreScreen();
                  canvasHelper.resetCup();
                  canvasHelper.screenMode="mmen";
                  canvasHelper.needsRefresh=true;
                  return;
              }
              resolveRound();
              canvasHelper.screenMode="ecup";
              return;
          }
          finished=true;
          return;
      }
      if(canvasHelper.modeIndex==3)
      {
          canvasHelper.screenMode="form";
          canvasHelper.loadTactic(canvasHelper.formationSelect,2,false);
          return;
      }
      if(canvasHelper.modeIndex==4)
          canvasHelper.exitDialog=true;
  }

  /**
   * Pausing ends the MIDlet: music stops and then notifyDestroyed is called.
   */
  public void pauseApp()
  {
      if(canvasHelper!=null)
          canvasHelper.stopSound(1);
      notifyDestroyed();
  }

  public void destroyApp(boolean flag)
  {
      canvasHelper.saveSettings();
      notifyDestroyed();
  }

  public void exitApp()
  {
      notifyDestroyed();
  }

  /**
   * Runs a whole match and returns when it ends or is quit, leaving the result in matchScore. It
   * sets up both sides and the ball, runs the frame loop, and restores menu images afterwards.
   */
  public final void playMatch(int teamId1, int teamId2)
  {
      // Menu images are freed before the pitch texture loads, to limit memory.
      canvasHelper.images[1]=null;
      canvasHelper.images[2]=null;
      canvasHelper.images[3]=null;
      canvasHelper.images[4]=null;
      System.gc();
      canvasHelper.loadImage(11,"/pics/tex02");
      canvasHelper.inMatch=true;
      canvasHelper.needsRefresh=false;
      boolean done=false;
      canvasHelper.packedArchive=false;
      canvasHelper.frameDue=true;
      initCurves();
      canvasHelper.selectedTeams[0]=teamId1;
      canvasHelper.selectedTeams[1]=teamId2;
      // sides[s] is the sign of x at the goal that side attacks, so side 0 starts attacking +6000.
      // updateGameState flips both at each half.
      canvasHelper.sides[0]=1;
      canvasHelper.goals[0]=0;
      canvasHelper.teamIds[0]=teamId1;
      // -1 marks a computer side. A human side holds its controlled unit, or -2 while it waits for
      // linkTarget to pick one.
      canvasHelper.controlSlot[0]=-1;
      canvasHelper.formations[0]=canvasHelper.randomInt(3)+1;
      canvasHelper.shotCount[0]=0;
      canvasHelper.foulCount[0]=0;
      for(int i=0;i<5;i++)
          canvasHelper.shotScored[0][i]=false;
      canvasHelper.setPieces[0][2]=0;
      if(teamId1==canvasHelper.currentTeam)
      {
          focusSide=0;
          canvasHelper.controlSlot[0]=0;
          canvasHelper.formations[0]=canvasHelper.formationSelect;
      }
      canvasHelper.sides[1]=-1;
      canvasHelper.goals[1]=0;
      canvasHelper.teamIds[1]=teamId2;
      canvasHelper.formations[1]=canvasHelper.formationSelect;
      canvasHelper.controlSlot[1]=-1;
      canvasHelper.formations[1]=canvasHelper.randomInt(3)+1;
      canvasHelper.shotCount[1]=0;
      canvasHelper.foulCount[1]=0;
      for(int i=0;i<5;i++)
          canvasHelper.shotScored[1][i]=false;
      canvasHelper.setPieces[1][2]=0;
      if(teamId2==canvasHelper.currentTeam)
      {
          focusSide=1;
          canvasHelper.controlSlot[1]=0;
          canvasHelper.formations[1]=canvasHelper.formationSelect;
      }
      // loadTactic fills startXs/startYs for side i before initUnit reads them.
      for(int i=0;i<=1;i++)
      {
          canvasHelper.loadTactic(canvasHelper.formations[i],i,true);
          // Each side fills indices j+11*i. Slot 1 becomes the keeperType unit with runSpeed 300.
          for(int j=1;j<12;j++)
          {
              if(j==1)
              {
                  initUnit(i,j+11*i,i,canvasHelper.startXs[i][j],canvasHelper.startYs[i][j]);
                  unitType[j+11*i]=keeperType;
                  runSpeed[j+11*i]=300;
              }
              else
              {
                  initUnit(i,j+11*i,i,canvasHelper.startXs[i][j],canvasHelper.startYs[i][j]);
              }
          }
      }
      initProjection();
      cameraX=0;
      cameraY=0;
      horizonX=trackDepth+threeQuarterWidth;
      horizonY=trackDepth+quarterWidth;
      teamBias[0]=0;
      // Slot 0 is the ball. STATE_BALL keeps its animation looping, and alive and order let it
      // be drawn and sorted with the units.
      state[0]=STATE_BALL;
      stepX[0]=1;
      sideOf[0]=-1;
      alive[0]=true;
      order[0]=0;
      clearRecords();
      matchClock=0;
      halvesPlayed=0;
      roundEnd=false;
      pauseTicks=0;
      // phase -1 makes setupKickoff produce restartType -10. A negative sign matches -sides[0], so
      // side 0 takes the first kickoff.
      phase=-1;
      addedTime=0;
      inAddedTime=false;
      extraTime=false;
      isShootout=false;
      isPenalty=false;
      restartType=0;
      canSpawn=true;
      attackedThisFrame=false;
      roundEnd=false;
      // Read as milliseconds by formatTime this is 45 minutes and 500 ms, shown as 45:00.
      halfDuration=2700500;
      turnNumber=0;
      canvasHelper.soundPriorities[1]=10;
      canvasHelper.soundPriorities[2]=20;
      canvasHelper.stopSound(1);
      canvasHelper.stopSound(2);
      // Loads cards, names, numbers and weights from the squad arrays. initUnit must already have
      // set sideOf and slotIndex for all 22 units.
      swapRecords(-1);
      setupKickoff(1);
      setMessage(canvasHelper.labels[84],40);
      canvasHelper.resetFrameTimer();
      canvasHelper.clipDepth=0;
      canvasHelper.g.setClip(0,0,canvasHelper.screenWidth,canvasHelper.screenHeight);
      while(!done)
      {
          attackedThisFrame=false;
          canAct=phase==0&pendingStoppage==0&restartType==0;
          // Restart kind flags: 1 isThrowIn, 2 isGoalKick, 3 isCorner, 4 isFreeKick, 5 isPenalty
          // (also set for the whole shootout), 10 isKickoff.
          restartKind=ManagerCanvas.abs(restartType);
          isThrowIn=restartKind==1;
          isGoalKick=restartKind==2;
          isCorner=restartKind==3;
          isFreeKick=restartKind==4;
          isPenalty=restartKind==5|isShootout;
          isKickoff=restartKind==10;
          // frameTick stays in 0..5, matching the unit mod 6 test in updateUnitGroup.
          frameTick++;
          if(frameTick>5)
              frameTick=0;
          // jumpCooldown is a per-side cooldown. jumpAtBall sets it to 10, and
          // evaluateTarget offers moves only once it reaches 0.
          if(canvasHelper.jumpCooldown[0]>0)
              canvasHelper.jumpCooldown[0]--;
          if(canvasHelper.jumpCooldown[1]>0)
              canvasHelper.jumpCooldown[1]--;
          // Reset before each side, so findTargets leaves each side's own nearest unit in
          // closestIndex.
          closestIndex=0;
          minDist=100000;
          updateUnitGroup(0,1,11);
          closestIndex=0;
          minDist=100000;
          updateUnitGroup(1,12,22);
          // While a unit has the ball, its zones and preferred pass target are refreshed every
          // frame, and a computer holder is turned toward the goal it attacks.
          if(grabbedUnit[0]!=0)
          {
              short holder=grabbedUnit[0];
              updateZones(holder,sideOf[holder]);
              if(canvasHelper.controlSlot[sideOf[holder]]==-1)
                  stepX[holder]=canvasHelper.sides[sideOf[holder]];
              findNeighbors(holder,sideOf[holder],true,true);
              passTarget[holder]=(short)pickTarget(holder,sideOf[holder],canvasHelper.controlSlot[sideOf[holder]]<0,true);
          }
          updateBall(0,0);
          if(popupTimer>0)
              popupTimer--;
          // Camera priority: the substitution walk-off, then the scorer, the booked unit and the
          // sent-off unit, otherwise the ball.
          if(incomingPlayer>0)
              moveCamera(outgoingUnit);
          else if(scoringUnit>0)
              moveCamera(scoringUnit);
          else if(bookedUnit>0)
              moveCamera(bookedUnit);
          else if(sentOffUnit>0)
              moveCamera(sentOffUnit);
          else
              moveCamera(0);
          updateGameState();
          // Nobody touched the ball this frame. The holder's contact and hand counters are cleared
          // before the index-0 registers, because clearing grabbedUnit[0] first would lose which
          // unit to reset. The ball is now loose, and idleTicks starts counting.
          if(!attackedThisFrame)
          {
              grabbedUnit[grabbedUnit[0]]=0;
              holdTimer[holdTimer[0]]=0;
              grabbedUnit[0]=0;
              holdTimer[0]=0;
              idleTicks++;
          }
          else
          {
              // Contact went on, so the holder's counters grow. grabbedUnit[holder] becomes the
              // frames of possession that the AI timers read.
              if(grabbedUnit[0]!=0)
                  grabbedUnit[grabbedUnit[0]]++;
              if(holdTimer[0]!=0)
                  holdTimer[holdTimer[0]]++;
          }
          if(canvasHelper.frameDue)
          {
              // The pitch is drawn first, then the units back to front in sortedIndex order, then
              // the net over them, the charge bar and the HUD.
              drawPitch();
              sortUnits();
              for(int i=0;i<=22;i++)
              {
                  if(onScreen[sortedIndex[i]]&&alive[sortedIndex[i]])
                      drawUnit(sortedIndex[i],sideOf[sortedIndex[i]]);
              }
              // The net is drawn only when the camera is more than 3000 toward an end.
              if(cameraX>halfWidth)
                  drawGoalNet(0);
              else if(cameraX<-halfWidth)
                  drawGoalNet(1);
              drawUnitBar(grabbedUnit[0]);
              drawHud();
              drawPending=true;
              reloadIfNeeded();
              drawPending=false;
          }
          canvasHelper.waitForFrame(125);
          // Star or pound requests the pause menu, which reloadIfNeeded opens on the next drawn
          // frame.
          if(canvasHelper.isKeyDown(ManagerCanvas.KEY_STAR)|canvasHelper.isKeyDown(ManagerCanvas.KEY_POUND))
              needsReload=true;
          if(roundEnd)
              pauseTicks++;
          // A quit ends the loop at once. A finished match ends on the 31st frame after roundEnd.
          if(canvasHelper.needsRefresh|pauseTicks>30)
              done=true;
      }
      canvasHelper.stopSound(1);
      canvasHelper.stopSound(2);
      canvasHelper.images[1]=null;
      canvasHelper.images[2]=null;
      canvasHelper.images[3]=null;
      canvasHelper.images[11]=null;
      canvasHelper.images[50]=null;
      System.gc();
      // The goals become matchScore. On a quit the computer side gets 2 extra goals: side 0 when
      // its controlSlot is -1, otherwise side 1.
      canvasHelper.matchScore[0]=canvasHelper.goals[0];
      canvasHelper.matchScore[1]=canvasHelper.goals[1];
      if(canvasHelper.needsRefresh)
      {
          if(canvasHelper.controlSlot[0]==-1)
              canvasHelper.matchScore[0]+=2;
          else
              canvasHelper.matchScore[1]+=2;
      }
      // Match images are dropped and the splash and ball images the menus use are reloaded.
      canvasHelper.packedArchive=true;
      canvasHelper.readArchive("/pics/splash.act",canvasHelper.palette);
      canvasHelper.loadImage(1,"/pics/splash");
      canvasHelper.packedArchive=false;
      canvasHelper.loadImage(4,"/pics/bigball");
      canvasHelper.inMatch=false;
  }

  public final void sortUnits()
  {
      for(int i=0;i<22;i++)
      {
          if(onScreen[i])
          {
              for(int j=i+1;j<23;j++)
              {
                  // This is a single exchange pass over on-screen units, and only ranks are
                  // swapped. A unit with smaller posX ends with the larger rank and is drawn
                  // later: posX 100 with rank 3 against posX 200 with rank 5 leaves ranks 5 and 3.
                  // Because only ranks move, order stays a permutation of 0..22 as initUnit and
                  // playMatch set it, and sortedIndex gets no gaps. Off-screen units keep their
                  // rank.
                  if(onScreen[j]&&(posX[i]<posX[j]&order[i]<order[j]|posX[i]>posX[j]&order[i]>order[j]))
                  {
                      byte byte0=order[i];
                      order[i]=order[j];
                      order[j]=byte0;
                  }
              }
          }
      }
      // Inverts the ranks: sortedIndex[r] becomes the unit holding rank r, so the draw loop can
      // walk ranks in order.
      for(byte byte1=0;byte1<23;byte1++)
          sortedIndex[order[byte1]]=byte1;
  }

  /**
   * Draws the HUD: black strips top and bottom, score, clock or status, popup text, the named
   * player, the substitution line and the shootout grid.
   */
  public final void drawHud()
  {
      canvasHelper.g.setColor(0);
      canvasHelper.g.fillRect(0,0,canvasHelper.screenWidth,12);
      canvasHelper.g.fillRect(0,canvasHelper.screenHeight-12,canvasHelper.screenWidth,12);
      canvasHelper.drawFrame();
      canvasHelper.g.setColor(250,200,0);
      canvasHelper.setFontSize(64,1,8);
      // When side 0 attacks -x after the swap, side 1's crest and goals come first, so the score
      // reads left to right like the pitch.
      if(canvasHelper.sides[0]<0)
      {
          canvasHelper.drawPlayerIcon(canvasHelper.teamIds[1],1,1,0,false);
          canvasHelper.drawText(27,7,(new StringBuffer()).append(canvasHelper.goals[1]).append("-").append(canvasHelper.goals[0]).toString(),0);
          canvasHelper.drawPlayerIcon(canvasHelper.teamIds[0],40,1,0,false);
      }
      else
      {
          canvasHelper.drawPlayerIcon(canvasHelper.teamIds[0],1,1,0,false);
          canvasHelper.drawText(27,7,(new StringBuffer()).append(canvasHelper.goals[0]).append("-").append(canvasHelper.goals[1]).toString(),0);
          canvasHelper.drawPlayerIcon(canvasHelper.teamIds[1],40,1,0,false);
      }
      // Status label: shootout, extra time, added time in red, or the half and clock. Past two
      // halves the half shows as 2.
      if(isShootout)
      {
          canvasHelper.g.setColor(255,200,0);
          canvasHelper.drawText(canvasHelper.screenWidth-5,7,canvasHelper.labels[85],-1);
      }
      else if(extraTime)
      {
          canvasHelper.g.setColor(255,200,0);
          canvasHelper.drawText(canvasHelper.screenWidth,7,(new StringBuffer()).append(canvasHelper.labels[86]).append(halvesPlayed%2+1).append(" ").append(formatTime(matchClock,1,2)).toString(),-1);
      }
      else if(inAddedTime)
      {
          canvasHelper.g.setColor(255,0,0);
          canvasHelper.drawText(canvasHelper.screenWidth,7,(new StringBuffer()).append(canvasHelper.labels[87]).append(halvesPlayed%2+1).append(" ").append(formatTime(matchClock,1,2)).toString(),-1);
      }
      else
      {
          canvasHelper.g.setColor(canvasHelper.color);
          if(halvesPlayed<2)
              canvasHelper.drawText(canvasHelper.screenWidth,7,(new StringBuffer()).append(halvesPlayed%2+1).append(" ").append(formatTime(matchClock,1,2)).toString(),-1);
          else
              canvasHelper.drawText(canvasHelper.screenWidth,7,(new StringBuffer()).append("2 ").append(formatTime(matchClock,1,2)).toString(),-1);
      }
      canvasHelper.g.setColor(canvasHelper.color);
      if(popupTimer>0)
      {
          canvasHelper.g.setColor(canvasHelper.color);
          canvasHelper.drawText(canvasHelper.centerX,canvasHelper.centerY,popupMessage,0);
      }
      int i=0;
      // A pending substitution shows S, the substitutions used, and the outgoing and incoming
      // shirt numbers. It is hidden while a message or a card is shown.
      if(canvasHelper.setPieces[0][1]>0|canvasHelper.setPieces[1][1]>0)
      {
          canvasHelper.g.setColor(canvasHelper.color);
          String s="";
          if(canvasHelper.setPieces[0][1]>0)
              s=(new StringBuffer()).append("S").append(canvasHelper.setPieces[0][2]).append(":").append(canvasHelper.playerNumbers[0][canvasHelper.setPieces[0][0]-1]).append("/").append(canvasHelper.playerNumbers[0][canvasHelper.setPieces[0][1]-1]).toString();
          else if(canvasHelper.setPieces[1][1]>0)
              s=(new StringBuffer()).append("S").append(canvasHelper.setPieces[1][2]).append(":").append(canvasHelper.playerNumbers[1][canvasHelper.setPieces[1][0]-1]).append("/").append(canvasHelper.playerNumbers[1][canvasHelper.setPieces[1][1]-1]).toString();
          if(messageTimer==0&&bookedUnit==0&&sentOffUnit==0)
              canvasHelper.drawText(canvasHelper.screenWidth-5,canvasHelper.screenHeight-5,s,-1);
      }
      // Chooses the unit named at bottom left: the outgoing player, the sent-off unit with a red
      // box, the booked unit with a yellow box, or else targetIndex[0], the last toucher.
      if(incomingPlayer>0)
      {
          i=outgoingUnit;
      }
      else if(sentOffUnit>0)
      {
          popupText=(new StringBuffer()).append(" ").append(canvasHelper.labels[88]).toString();
          canvasHelper.g.setColor(255,0,0);
          canvasHelper.drawPrimitive(2,canvasHelper.screenWidth-11,canvasHelper.screenHeight-10,10,9);
          i=sentOffUnit;
      }
      else if(bookedUnit>0)
      {
          popupText=(new StringBuffer()).append(" ").append(canvasHelper.labels[89]).toString();
          canvasHelper.g.setColor(255,200,0);
          canvasHelper.drawPrimitive(2,canvasHelper.screenWidth-11,canvasHelper.screenHeight-10,10,9);
          i=bookedUnit;
      }
      if(i==0)
      {
          popupText="";
          // Image 9 shows while messageTimer is between 1 and 14.
          if(messageTimer>0&messageTimer<15)
              canvasHelper.drawImage(9,canvasHelper.screenWidth-5,canvasHelper.screenHeight-2,canvasHelper.anchorBottomRight);
          i=targetIndex[0];
      }
      if(i!=0)
      {
          // During a substitution the incoming player is listed at the bottom with a green marker,
          // and the outgoing player one line above with a red one.
          if(incomingPlayer!=0)
          {
              popupText="";
              int j=canvasHelper.screenHeight-5;
              canvasHelper.g.setColor(canvasHelper.color);
              canvasHelper.drawText(15,j,(new StringBuffer()).append(canvasHelper.playerNumbers[sideOf[i]][canvasHelper.setPieces[sideOf[i]][1]-1]).append(" ").append(canvasHelper.playerNames[sideOf[i]][canvasHelper.setPieces[sideOf[i]][1]-1]).append(popupText).toString(),1);
              canvasHelper.g.setColor(0,255,0);
              canvasHelper.drawCrossVertical(10,j,1);
              int k=j-canvasHelper.lineHeight;
              canvasHelper.g.setColor(canvasHelper.color);
              canvasHelper.drawText(15,k,(new StringBuffer()).append(canvasHelper.playerNumbers[sideOf[i]][canvasHelper.setPieces[sideOf[i]][0]-1]).append(" ").append(canvasHelper.playerNames[sideOf[i]][canvasHelper.setPieces[sideOf[i]][0]-1]).append(popupText).toString(),1);
              canvasHelper.g.setColor(255,0,0);
              canvasHelper.drawCrossVertical(10,k,-1);
          }
          else
          {
              canvasHelper.g.setColor(canvasHelper.color);
              canvasHelper.drawText(5,canvasHelper.screenHeight-5,(new StringBuffer()).append(displayNumber[i]).append(" ").append(label[i]).append(popupText).toString(),1);
          }
      }
      // Five boxes per side. Up to shotCount they are filled green for a scored kick and red for a
      // miss, and every box is outlined in black.
      if(isShootout)
      {
          for(int k=0;k<2;k++)
          {
              for(int l=0;l<5;l++)
              {
                  if(l<canvasHelper.shotCount[k])
                  {
                      if(canvasHelper.shotScored[k][l])
                          canvasHelper.g.setColor(0,255,0);
                      else
                          canvasHelper.g.setColor(255,0,0);
                      canvasHelper.drawPrimitive(2,canvasHelper.screenWidth-45+(l<<3),(canvasHelper.lineHeight<<1)+(k<<3),6,4);
                  }
                  canvasHelper.g.setColor(0);
                  canvasHelper.drawPrimitive(1,canvasHelper.screenWidth-45+(l<<3),(canvasHelper.lineHeight<<1)+(k<<3),6,4);
              }
          }
      }
  }

  /**
   * Shows the holder's charge above its head. Under 15 it draws a full green bar 25 wide for a
   * pass; otherwise the red bar is 10+(charge-15) wide, so charge 25 fills 20 and charge 30 fills
   * all 25.
   */
  public final void drawUnitBar(int i)
  {
      if(charge[i]>0)
      {
          if(charge[i]<15)
          {
              canvasHelper.g.setColor(0,255,0);
              canvasHelper.drawPrimitive(2,screenX[i]-12,screenY[i]-17,25,3);
          }
          else
          {
              canvasHelper.g.setColor(255,0,0);
              canvasHelper.drawPrimitive(2,screenX[i]-12,screenY[i]-17,10+(charge[i]-15),3);
          }
          canvasHelper.g.setColor(0);
          canvasHelper.drawPrimitive(1,screenX[i]-12,screenY[i]-17,25,3);
      }
  }

  /**
   * Updates slots idxStart..idxEnd of one side. skill is 50 for a human side and skillBase for a
   * computer side, then findTargets ranks the nearest units before each unit steps.
   */
  public final void updateUnitGroup(int side, int idxStart, int idxEnd)
  {
      skill=50;
      if(canvasHelper.controlSlot[side]==-1)
          skill=skillBase;
      if(idxStart!=23)
      {
          findTargets(side,idxStart,idxEnd);
      }
      else
      {
          for(int i=idxStart;i<=idxEnd;i++)
          {
              deltaX[i]=posX[0]+(velX[0]>>2)-posX[i];
              deltaY[i]=posY[0]+(velY[0]>>2)-posY[i];
          }
      }
      for(int j=idxStart;j<=idxEnd;j++)
      {
          // By precedence the test is (visible | frameTick == j%6) && alive. Visible units update
          // every frame, others on every sixth frame, and dead units never.
          if(visible[j]|frameTick==j%6&&alive[j])
          {
              updateUnitStep(j,side);
              updatePhysics(j);
          }
      }
  }

  /**
   * Eases the camera a quarter of the way to the unit each frame, capped at 300 per axis: a gap of
   * 800 moves 200 and a gap of 2000 moves 300.
   */
  public final void moveCamera(int unit)
  {
      deltaCamX=posX[unit]-cameraX>>2;
      deltaCamY=posY[unit]-cameraY>>2;
      if(isPenalty)
      {
          // With isPenalty the camera aims halfway between the unit and the goal line on the
          // unit's side. posX 4000 gives (4000+6000)>>1 = 5000.
          deltaCamX=(posX[unit]+trackHalfLen*ManagerCanvas.sign(posX[unit])>>1)-cameraX>>2;
          deltaCamY=posY[unit]-cameraY>>2;
      }
      if(deltaCamX>300)
          deltaCamX=300;
      if(deltaCamX<-300)
          deltaCamX=-300;
      if(deltaCamY>300)
          deltaCamY=300;
      if(deltaCamY<-300)
          deltaCamY=-300;
      // Limits are x ±5625 and y from -2825 to 900. They are applied to the position before this
      // frame's step is added.
      if(cameraX<-trackHalfLen+sixteenthWidth)
          cameraX=-trackHalfLen+sixteenthWidth;
      if(cameraX>trackHalfLen-sixteenthWidth)
          cameraX=trackHalfLen-sixteenthWidth;
      if(cameraY<-halfWidth+sixteenthWidth-200)
          cameraY=-halfWidth+sixteenthWidth-200;
      if(cameraY>quarterWidth-eighthWidth+150)
          cameraY=quarterWidth-eighthWidth+150;
      cameraX+=deltaCamX;
      cameraY+=deltaCamY;
  }

  /**
   * Hands a human side's control to a nearby unit. i keeps the previous unit so its spin can be
   * copied.
   */
  public final void linkTarget(int side, boolean flag)
  {
      int i=canvasHelper.controlSlot[side];
      if(isPenalty)
          flag=false;
      // Takes the nearest, or else the second-nearest, clickable unit. The keeper is skipped
      // unless flag is set. The spin is copied so held direction keys carry over.
      if(canvasHelper.nearestIdx[side][1]!=0&(unitType[canvasHelper.nearestIdx[side][1]]!=keeperType|flag)&clickable[canvasHelper.nearestIdx[side][1]])
          canvasHelper.controlSlot[side]=canvasHelper.nearestIdx[side][1];
      else if(canvasHelper.nearestIdx[side][2]!=0&(unitType[canvasHelper.nearestIdx[side][2]]!=keeperType|flag)&clickable[canvasHelper.nearestIdx[side][2]])
          canvasHelper.controlSlot[side]=canvasHelper.nearestIdx[side][2];
      if(i!=canvasHelper.controlSlot[side]&i>0&canvasHelper.controlSlot[side]>0)
      {
          spinX[canvasHelper.controlSlot[side]]=spinX[i];
          spinY[canvasHelper.controlSlot[side]]=spinY[i];
      }
  }

  public final void evaluateTarget(int i, int side)
  {
      wantRetreat[i]=false;
      wantMove[i]=false;
      wantAttack[i]=false;
      // Only an idle or moving, cooled-down outfield unit of a computer side, or the unit that
      // side controls, can be offered an action.
      if(cooldown[i]<1&&(canvasHelper.controlSlot[side]==-1|canvasHelper.controlSlot[side]==i)
              &&(state[i]==STATE_MOVE|state[i]==STATE_IDLE)&&unitType[i]!=keeperType)
      {
          if(grabbedUnit[0]!=0)
          {
              // With the ball held, the option is a slide tackle within 640 when the unit is not
              // already sliding.
              if(stunTimer[i]<1&&distanceTo(i,0,false)<640)
              {
                  wantRetreat[i]=true;
                  return;
              }
          }
          else if(posZ[0]>350&&canvasHelper.jumpCooldown[side]<=0&&distanceTo(i,0,false)<350)
          {
              // A loose ball higher than 350 within 350, with the side's jump cooled down, offers
              // STATE_RIGHT when the ball lies behind the unit's facing along x, and STATE_LEFT
              // otherwise.
              if(ManagerCanvas.sign(posX[i]-posX[0])==ManagerCanvas.sign(stepX[i]))
              {
                  wantAttack[i]=true;
                  return;
              }
              wantMove[i]=true;
          }
      }
  }

  /**
   * Records the last pressed direction for the axis. When the human's unit was the last toucher
   * but is not holding, and both remembered directions point at the ball, pressing one axis also
   * sets the other axis' spin toward the ball.
   */
  public final void checkSwap(int axis, int unit)
  {
      if(axis==0)
          lastSpinX=(short)ManagerCanvas.sign(spinX[unit]);
      else
          lastSpinY=(short)ManagerCanvas.sign(spinY[unit]);
      if(targetIndex[0]==unit&&grabbedUnit[0]!=unit&&ManagerCanvas.sign(deltaY[unit]>>7)==ManagerCanvas.sign(lastSpinY)
              &&ManagerCanvas.sign(deltaX[unit]>>7)==ManagerCanvas.sign(lastSpinX))
      {
          if(axis==0)
          {
              spinY[unit]=(short)ManagerCanvas.sign(deltaY[unit]>>7);
              return;
          }
          spinX[unit]=(short)ManagerCanvas.sign(deltaX[unit]>>7);
      }
  }

  /**
   * Human control of the selected unit: direction keys, charging on fire, acting on release and
   * turning a restart's aim.
   */
  public final void updateUnit(int i, int side)
  {
      // Each direction key sets spin ±4 on its axis. Spin then falls by 1 per frame, so a tap
      // keeps the unit moving for about four frames.
      if(canvasHelper.isKeyDown(canvasHelper.bindingFour))
      {
          spinX[i]=4;
          checkSwap(0,i);
      }
      if(canvasHelper.isKeyDown(canvasHelper.bindingThree))
      {
          spinX[i]=-4;
          checkSwap(0,i);
      }
      if(canvasHelper.isKeyDown(canvasHelper.bindingTwo))
      {
          spinY[i]=4;
          checkSwap(1,i);
      }
      if(canvasHelper.isKeyDown(canvasHelper.bindingOne))
      {
          spinY[i]=-4;
          checkSwap(1,i);
      }
      fireHeld[i]=false;
      // A unit holding the ball in its hands for more than 60 frames with charge under 25 charges
      // as if fire were held, which forces a release.
      boolean flag=holdTimer[i]>60;
      boolean flag1=charge[i]<25;
      // While charging, charge rises by 4-(charge>>3): 0, 4, 8, 11, 14, 17, 19, 21, 23, 25, 26 and
      // on by one until it stops at 30. A kickoff fixes it at 10, which is a pass.
      if((canvasHelper.isKeyDown(canvasHelper.bindingFive)|flag&flag1)&charge[i]<30)
      {
          attacking[i]=1;
          fireHeld[i]=true;
          if(!isKickoff)
              charge[i]+=4-(charge[i]>>3);
          else
              charge[i]=10;
      }
      if(attacking[i]==1&&(state[i]==STATE_IDLE|state[i]==STATE_MOVE|state[i]==STATE_GRAB))
      {
          if(grabbedUnit[0]==i|holdTimer[0]==i)
          {
              // The action fires on the first frame fire is no longer held.
              if(!fireHeld[i])
              {
                  if(leader[i]==i&unitType[i]!=keeperType)
                      setState(i,STATE_IDLE);
                  // Under 15 the holder passes. A restart taker shoots at its aim point, with
                  // 10+charge/3 for isThrowIn.
                  if(charge[i]<15)
                      pickTarget(i,side,false,false);
                  else if(leader[0]==i)
                  {
                      if(isThrowIn)
                          kickBall(i,-2,side,10+charge[i]/3);
                      else
                          kickBall(i,-2,side,charge[i]-3);
                  }
                  else
                      kickBall(i,-1,side,charge[i]-3);
                  attacking[i]=0;
                  charge[i]=0;
              }
          }
          else
          {
              // Not the holder, so a release performs whatever challenge evaluateTarget offers.
              // Otherwise a grounded unit whose mean speed is under 450 gets two boostUnit pushes.
              evaluateTarget(i,side);
              if(wantMove[i])
                  setAction(i,side,STATE_LEFT);
              else if(wantAttack[i])
                  setAction(i,side,STATE_RIGHT);
              else if(wantRetreat[i])
                  slideTackle(i,5);
              else if(velZ[i]==0&&absVelX[i]+absVelY[i]>>1<450)
              {
                  for(int j=1;j<3;j++)
                      boostUnit(i,side);
              }
              attacking[i]=0;
              charge[i]=0;
          }
      }
      // A taker turns its aim with the keys through orbitUnit and stays in STATE_GRAB while
      // holding the ball in its hands, otherwise in STATE_IDLE.
      if(leader[0]==i)
      {
          orbitUnit(i,side);
          if(holdTimer[0]==i)
          {
              setState(i,STATE_GRAB);
              return;
          }
          setState(i,STATE_IDLE);
      }
  }

  /**
   * Rebuilds the side's three nearest live units to the ball's lead point in nearestIdx/distances
   * entries 1..3, using entry 0 as scratch for the candidate.
   */
  public final void findTargets(int side, int idxStart, int idxEnd)
  {
      canvasHelper.nearestIdx[side][3]=0;
      canvasHelper.distances[side][3]=100000;
      canvasHelper.nearestIdx[side][2]=0;
      canvasHelper.distances[side][2]=100000;
      canvasHelper.nearestIdx[side][1]=0;
      canvasHelper.distances[side][1]=100000;
      canvasHelper.nearestIdx[side][0]=0;
      canvasHelper.distances[side][0]=100000;
      for(int j=idxStart;j<=idxEnd;j++)
      {
          if(alive[j])
          {
              deltaX[j]=posX[0]+(velX[0]>>3)-posX[j];
              deltaY[j]=posY[0]+(velY[0]>>3)-posY[j];
              canvasHelper.nearestIdx[side][0]=j;
              canvasHelper.distances[side][0]=ManagerCanvas.abs(deltaX[j])+ManagerCanvas.abs(deltaY[j])>>1;
              // insert the candidate into the sorted list of the three closest
              for(int k=1;k<=3;k++)
              {
                  if(canvasHelper.distances[side][0]<canvasHelper.distances[side][k])
                  {
                      for(int l=3;l>=k;l--)
                      {
                          canvasHelper.nearestIdx[side][l]=canvasHelper.nearestIdx[side][l-1];
                          canvasHelper.distances[side][l]=canvasHelper.distances[side][l-1];
                      }
                      canvasHelper.nearestIdx[side][k]=canvasHelper.nearestIdx[side][0];
                      canvasHelper.distances[side][k]=canvasHelper.distances[side][0];
                      // Setting k to 3 ends the loop after one insertion. With distances 500, 900
                      // and 100000, a candidate at 700 shifts the list to 500, 700 and 900.
                      k=3;
                  }
              }
              // playMatch resets minDist and closestIndex before each side's call. closestIndex
              // therefore ends as this side's nearest live unit, the only unit updateUnitStep lets
              // take the ball.
              if(canvasHelper.distances[side][1]<minDist)
              {
                  minDist=canvasHelper.distances[side][1];
                  closestIndex=canvasHelper.nearestIdx[side][1];
              }
          }
      }
  }

  public final int distanceTo(int i, int j, boolean approximate)
  {
      // Half the Manhattan distance: dx 300 and dy 400 give 350, where the exact distance is 500.
      if(approximate)
          return ManagerCanvas.abs(posX[i]-posX[j])+ManagerCanvas.abs(posY[i]-posY[j])>>1;
      int dx=posX[i]-posX[j];
      int dy=posY[i]-posY[j];
      // The squares are formed in int, which holds while dx²+dy² stays below 2^31.
      return ManagerCanvas.isqrt((long)(dx*dx+dy*dy));
  }

  /**
   * Chooses nearestB first when preferSecond is set, else nearestA, falling back to the other.
   * With query it only returns the choice, 0 for none. Otherwise it passes at power 12, or shoots
   * at 15 when there is no teammate, and returns 0.
   */
  public final int pickTarget(int i, int side, boolean preferSecond, boolean query)
  {
      if(preferSecond)
      {
          if(nearestB[i]!=0)
          {
              if(query)
                  return nearestB[i];
              kickBall(i,nearestB[i],side,12);
          }
          else if(nearestA[i]!=0)
          {
              if(query)
                  return nearestA[i];
              kickBall(i,nearestA[i],side,12);
          }
          else
          {
              if(query)
                  return 0;
              kickBall(i,0,side,15);
          }
      }
      else if(nearestA[i]!=0)
      {
          if(query)
              return nearestA[i];
          kickBall(i,nearestA[i],side,12);
      }
      else if(nearestB[i]!=0)
      {
          if(query)
              return nearestB[i];
          kickBall(i,nearestB[i],side,12);
      }
      else
      {
          if(query)
              return 0;
          kickBall(i,0,side,15);
      }
      return 0;
  }

  public final void setAction(int unit, int side, int value)
  {
      jumpAtBall(unit,side);
      setState(unit,value);
  }

  /**
   * Sets the stun frames and launches the unit toward the ball's lead point (ball velocity >>4) at
   * speed 2048: a gap of (300, 400) gives velocity (1228, 1638).
   */
  public final void slideTackle(int unit, int i)
  {
      setState(unit,STATE_TACKLE);
      stunTimer[unit]=(short)i;
      int j=posX[0]+(velX[0]>>4)-posX[unit];
      int k=posY[0]+(velY[0]>>4)-posY[unit];
      int l=ManagerCanvas.isqrt((long)(j*j+k*k));
      velX[unit]=(j<<11)/l;
      velY[unit]=(k<<11)/l;
  }

  /**
   * Puts the ball in flight from holder i. A target above 0 passes to that teammate, 0 shoots at
   * the attacked goal, -1 kicks forward and -2 aims at aimX/aimY. kind is the power and idx the
   * side. Nothing happens while messageTimer runs, or unless i holds the ball with zero cooldown.
   */
  public final void kickBall(int i, int unit, int idx, int kind)
  {
      int j=0;
      int k=0;
      if(messageTimer>0)
          return;
      if(grabbedUnit[0]==i&cooldown[i]==0)
      {
          int j1;
          int k1;
          if(unit>0)
          {
              // Aims at the receiver's lead point. Clearing the receiver's cooldown and charge
              // lets it take the pass at once.
              j1=posX[unit]-posX[i]+(velX[unit]>>2);
              k1=posY[unit]-posY[i]+(velY[unit]>>2);
              cooldown[unit]=0;
              attacking[unit]=0;
              charge[unit]=0;
              setState(i,STATE_KICK);
              if(canvasHelper.controlSlot[idx]!=-1)
                  canvasHelper.controlSlot[idx]=unit;
          }
          else
          {
              if(unit==0)
              {
                  // Aims 750 behind the goal line the unit faces, at y 0: x = 6750*stepX.
                  j=(trackHalfLen+eighthWidth)*stepX[i]-posX[i];
                  k=0-posY[i];
                  if(canvasHelper.controlSlot[idx]==-1)
                      spinY[0]=(short)-ManagerCanvas.sign(posY[0]);
                  if(state[i]!=STATE_LEFT&state[i]!=STATE_RIGHT)
                      setState(i,STATE_KICK);
              }
              else if(unit==-1)
              {
                  if(posX[i]-quarterWidth*canvasHelper.sides[idx]>0)
                  {
                      j=trackHalfLen*canvasHelper.sides[idx]-posX[i];
                      k=0-posY[i];
                  }
                  else
                  {
                      // A short kick along the unit's own velocity /8 plus 64 along its facing.
                      j=(velX[i]>>3)+(stepX[i]<<6);
                      k=(velY[i]>>3)+(stepY[i]<<6);
                  }
                  setState(i,STATE_KICK);
              }
              else if(unit==-2)
              {
                  j=aimX[i]-posX[i];
                  k=aimY[i]-posY[i];
              }
              // The direction is scaled to length kind*75, so kind 12 gives 900.
              int i1=ManagerCanvas.isqrt((long)(j*j+k*k));
              j1=kind*(j*75)/i1;
              k1=kind*(k*75)/i1;
          }
          // A target of 0, -1 or -2 is a kick at no teammate. updateKeeper reacts to shots only
          // when this is ≤ 0, that is, when the last kick was not a pass.
          lastAction[0]=(short)unit;
          // Lofted when kind exceeds 15 or the restart taker kicks from its hands. With kind 20
          // and 1500 along x, velX = 256 + 1500*20/25 = 1456 and velZ = 2500 + (1500*20>>5) =
          // 3437, under the 3800 cap. On the other path a kind 12 pass of 900 gives velX = 256 +
          // 900 = 1156 with velZ 1350.
          if(kind>15|leader[0]==i&holdTimer[0]==i)
          {
              velX[0]=(ManagerCanvas.sign(j1)<<8)+j1*kind/25;
              velY[0]=(ManagerCanvas.sign(k1)<<8)+k1*kind/25;
              velZ[0]=2500+((ManagerCanvas.abs(j1)+ManagerCanvas.abs(k1))*kind>>5);
              if(velZ[0]>3800)
                  velZ[0]=3800;
              // A ball already above 1200 only gets velZ 500.
              if(posZ[0]>1200)
                  velZ[0]=500;
          }
          else
          {
              velX[0]=(ManagerCanvas.sign(j1)<<8)+j1*kind/12;
              velY[0]=(ManagerCanvas.sign(k1)<<8)+k1*kind/12;
              velZ[0]=1350;
          }
          absVelX[0]=ManagerCanvas.abs(velX[0]);
          absVelZ[0]=ManagerCanvas.abs(velZ[0]);
          absVelY[0]=ManagerCanvas.abs(velY[0]);
          grabbedUnit[0]=0;
          holdTimer[0]=0;
          leader[0]=0;
          // The kick ends any restart. In a shootout the next kick is set up 20 frames later.
          restartType=0;
          if(isShootout)
              shootoutDelay=20;
          // Human sides' control moves to slot 2, and refreshControl re-links it to the nearest
          // clickable unit on the next updateBall.
          if(canvasHelper.controlSlot[idx]!=-1)
              canvasHelper.controlSlot[idx]=idx*11+2;
          if(canvasHelper.controlSlot[1-idx]!=-1)
              canvasHelper.controlSlot[1-idx]=(1-idx)*11+2;
          // The kicker follows at half the ball's speed, faces its direction and waits 10 frames
          // before it can touch the ball again.
          velX[i]=velX[0]>>1;
          velY[i]=velY[0]>>1;
          stepX[i]=ManagerCanvas.sign(velX[0]>>2);
          stepY[i]=ManagerCanvas.sign(velY[0]>>2);
          cooldown[i]=10;
          attacking[i]=0;
          charge[i]=0;
      }
  }

  public final void updatePosition()
  {
      startX=posX[0];
      startY=posY[0];
  }

  public final void checkField()
  {
      if(isKickoff)
          return;
      // setPieces[side] holds the outgoing squad position, the incoming squad position (both
      // 1-based) and the substitutions used. Only an incoming position above 11, a bench player,
      // starts the walk-off. outgoingUnit is that position as a unit index, 11 higher for side 1.
      if(canvasHelper.setPieces[0][1]>11)
      {
          outgoingUnit=(byte)canvasHelper.setPieces[0][0];
          incomingPlayer=(byte)canvasHelper.setPieces[0][1];
          return;
      }
      if(canvasHelper.setPieces[1][1]>11)
      {
          outgoingUnit=(byte)(canvasHelper.setPieces[1][0]+11);
          incomingPlayer=(byte)canvasHelper.setPieces[1][1];
      }
  }

  /**
   * Applies the rules each frame: shootout turns, new stoppages and goals, restart timing, keeping
   * a scored ball in the net, the outer bounds, the clock with half-time, full time, extra time
   * and shootout, and message timing.
   */
  public final void updateGameState()
  {
      if(isShootout)
      {
          if(shootoutDelay>0)
          {
              shootoutDelay--;
          }
          else if(shootoutDelay==0)
          {
              restartType=0;
              shootoutDelay=-1;
              phase=0;
              // isEvenTurn is computed before turnNumber is incremented. It therefore tells which
              // side kicks this turn, and it stays set while that kick is scored.
              isEvenTurn=turnNumber>>1<<1==turnNumber;
              // Counts the kick just taken. At turn number 1 the kick set up on turn 0, which side
              // 1 took, is added to side 1.
              if(turnNumber>0)
              {
                  if(isEvenTurn)
                      canvasHelper.shotCount[0]++;
                  else
                      canvasHelper.shotCount[1]++;
              }
              // In the first 10 turns the gap is compared with (11-turnNumber)>>1, since the shift
              // binds tighter than the comparison: at turnNumber 7 a gap of 3 ends the shootout.
              // From turn 10, each even turn ends it on any gap.
              if(turnNumber<10)
              {
                  if(ManagerCanvas.abs(canvasHelper.goals[0]-canvasHelper.goals[1])>11-turnNumber>>1)
                      roundEnd=true;
              }
              else if(isEvenTurn&&ManagerCanvas.abs(canvasHelper.goals[0]-canvasHelper.goals[1])!=0)
              {
                  roundEnd=true;
              }
              if(!roundEnd)
              {
                  // Every ten turns the box grid and counts reset, so the five boxes show the
                  // current round.
                  if(turnNumber%10==0)
                  {
                      for(int j=0;j<5;j++)
                      {
                          canvasHelper.shotScored[0][j]=false;
                          canvasHelper.shotScored[1][j]=false;
                      }
                      canvasHelper.shotCount[0]=0;
                      canvasHelper.shotCount[1]=0;
                      canvasHelper.foulCount[0]=0;
                      canvasHelper.foulCount[1]=0;
                  }
                  turnNumber++;
                  // Makes a keeper of one side the last toucher, so beginRestart hands the kick to
                  // the other side.
                  if(isEvenTurn)
                      targetIndex[0]=1;
                  else
                      targetIndex[0]=12;
                  updatePosition();
                  pendingStoppage=-5*canvasHelper.sides[sideOf[targetIndex[0]]];
                  setMessage(canvasHelper.labels[92],40);
                  messageTimer=15;
                  beginRestart();
              }
          }
      }
      // New stoppages are detected only while none is pending.
      if(pendingStoppage==0)
      {
          delayTimer=25;
          // After a foul the tackler is targetIndex[0], so the free kick goes to the fouled side.
          if(foulKind==1)
          {
              updatePosition();
              pendingStoppage=-4*canvasHelper.sides[sideOf[targetIndex[0]]];
              setMessage(canvasHelper.labels[91],40);
              // A card parks both human sides' control at -2 for the stoppage.
              if(bookedUnit>0|sentOffUnit>0)
              {
                  if(canvasHelper.controlSlot[0]>-1)
                      canvasHelper.controlSlot[0]=-2;
                  if(canvasHelper.controlSlot[1]>-1)
                      canvasHelper.controlSlot[1]=-2;
                  delayTimer=25;
              }
              messageTimer=15;
          }
          if(foulKind==2)
          {
              updatePosition();
              pendingStoppage=-5*canvasHelper.sides[sideOf[targetIndex[0]]];
              setMessage(canvasHelper.labels[92],40);
              messageTimer=15;
          }
          // Over a touchline: a throw-in for the side that did not touch it last.
          if(posY[0]<-halfWidth|posY[0]>halfWidth)
          {
              updatePosition();
              pendingStoppage=-canvasHelper.sides[sideOf[targetIndex[0]]];
              setMessage(canvasHelper.labels[93],40);
              messageTimer=15;
          }
          if(posX[0]>trackHalfLen|posX[0]<-trackHalfLen)
          {
              // Past an end line, a ball below height 1350 with 622 < |y| < 750 hits the post and
              // comes back at half speed. A ball with |y| ≤ 622 under 1350 is a goal. Anything
              // else is a goal kick or a corner.
              if(ManagerCanvas.abs(posY[0])>eighthWidth-128&ManagerCanvas.abs(posY[0])<eighthWidth&posZ[0]<1350&phase==0)
              {
                  posX[0]=trackHalfLen*ManagerCanvas.sign(posX[0]);
                  velX[0]=-(velX[0]>>1);
              }
              else if(ManagerCanvas.abs(posY[0])<=eighthWidth-128&posZ[0]<1350&phase==0)
              {
                  // phase becomes the sign of the end the ball went in. That stops the open-play
                  // tests and starts the goal handling below.
                  phase=ManagerCanvas.sign(posX[0]);
                  if(isShootout)
                  {
                      if(isEvenTurn)
                          canvasHelper.shotScored[1][canvasHelper.shotCount[1]]=true;
                      else
                          canvasHelper.shotScored[0][canvasHelper.shotCount[0]]=true;
                  }
                  else if(phase==canvasHelper.sides[sideOf[targetIndex[0]]])
                  {
                      // The scorer is credited when the ball went in the end the last toucher
                      // attacks. Otherwise stallTicks starts at 50, so the kickoff comes after 11
                      // frames instead of 61.
                      scoringUnit=lastActor;
                  }
                  else
                  {
                      stallTicks=50;
                  }
                  // The goal counts for whichever side attacks that end, whoever touched it last.
                  if(canvasHelper.sides[0]==ManagerCanvas.sign(phase))
                      canvasHelper.goals[0]++;
                  else
                      canvasHelper.goals[1]++;
                  setMessage(canvasHelper.labels[94],40);
                  messageTimer=15;
              }
              else if(canvasHelper.sides[sideOf[targetIndex[0]]]==ManagerCanvas.sign(posX[0]))
              {
                  // Out over the end the last toucher attacks: a goal kick for the defenders.
                  pendingStoppage=-2*canvasHelper.sides[sideOf[targetIndex[0]]];
                  if(phase==0)
                  {
                      updatePosition();
                      if(!isShootout)
                          setMessage(canvasHelper.labels[95],40);
                      messageTimer=15;
                  }
              }
              else
              {
                  // Out over the last toucher's own end: a corner. This kind alone takes the
                  // toucher's sides sign with plus.
                  pendingStoppage=3*canvasHelper.sides[sideOf[targetIndex[0]]];
                  if(phase==0)
                  {
                      updatePosition();
                      setMessage(canvasHelper.labels[96],40);
                      messageTimer=15;
                  }
              }
          }
          // In a shootout any stoppage other than the kick itself sets up the next kick in 5
          // frames. A pending substitution is taken up at each new stoppage.
          if(pendingStoppage!=0)
          {
              if(isShootout&ManagerCanvas.abs(pendingStoppage)!=5)
                  shootoutDelay=5;
              checkField();
          }
      }
      else if(phase==0)
      {
          // While a stoppage is pending, a low ball inside |y| < 686 is moved out to y = ±686 with
          // its y speed halved.
          if(ManagerCanvas.abs(posY[0])<eighthWidth-64&posZ[0]<1224)
          {
              posY[0]=ManagerCanvas.sign(posY[0])*(eighthWidth-64);
              velY[0]-=velY[0]>>1;
          }
          // The restart delay is frozen while a substitution walk is in progress.
          if(incomingPlayer==0)
              restartTicks++;
          // Restarts after delayTimer+15 frames, which is 40 with the usual 25. A sent-off unit
          // holds the restart until handleBoundary clears sentOffUnit and pushes restartTicks past
          // the limit.
          if(restartTicks>delayTimer+15)
          {
              bookedUnit=0;
              if(sentOffUnit==0)
              {
                  restartTicks=0;
                  // Kind 20 is the half-time break, so play resumes with a lined-up kickoff.
                  if(pendingStoppage==20)
                      setupKickoff(1);
                  else
                      beginRestart();
              }
          }
      }
      if(phase!=0)
      {
          // While a goal is shown the ball stays in the net: roof at 1023 over the mouth, side
          // netting at |y| 686 and the back at |x| 6503, each bouncing it back at half speed.
          if(posZ[0]>1024&&ManagerCanvas.abs(posY[0])<eighthWidth-64&&ManagerCanvas.abs(posX[0])>trackHalfLen)
          {
              posZ[0]=1023;
              velZ[0]=-(velZ[0]>>1);
          }
          if(ManagerCanvas.abs(posY[0])>eighthWidth-64)
          {
              posY[0]=ManagerCanvas.sign(posY[0])*(eighthWidth-64);
              velY[0]=-(velY[0]>>1);
          }
          if(posX[0]*ManagerCanvas.sign(posX[0])>trackHalfLen+sixteenthWidth+128)
          {
              posX[0]=(trackHalfLen+sixteenthWidth+128-2)*ManagerCanvas.sign(posX[0]);
              velX[0]=-(velX[0]>>1);
          }
          if(!isShootout)
              stallTicks++;
          // After the goal pause, setupKickoff(2) returns every unit to its formation spot in its
          // own half.
          if(stallTicks>60)
          {
              scoringUnit=0;
              setupKickoff(2);
              setMessage(canvasHelper.labels[84],40);
              stallTicks=0;
          }
      }
      // Outer bounds of x ±7500 and y ±3375, bouncing the ball back at a quarter of its speed.
      if(posX[0]>trackHalfLen+quarterWidth)
      {
          posX[0]=trackHalfLen+quarterWidth;
          velX[0]=-(velX[0]>>2);
      }
      else if(-posX[0]>trackHalfLen+quarterWidth)
      {
          posX[0]=-(trackHalfLen+quarterWidth);
          velX[0]=-(velX[0]>>2);
      }
      if(posY[0]>halfWidth+sixteenthWidth)
      {
          posY[0]=halfWidth+sixteenthWidth;
          velY[0]=-(velY[0]>>2);
      }
      else if(-posY[0]>halfWidth+sixteenthWidth)
      {
          posY[0]=-(halfWidth+sixteenthWidth);
          velY[0]=-(velY[0]>>2);
      }
      if(!isKickoff&pendingStoppage!=20)
      {
          // The clock runs only in open play, adding 5400/statValues[statIndex]*85/100 per frame:
          // 765 for a value of 6.
          if(restartType==0&&!isShootout&&incomingPlayer==0)
              matchClock+=5400/canvasHelper.statValues[canvasHelper.statIndex]*85/100;
          // Past halfDuration added time runs, and past halfDuration+addedTime the half ends.
          if(matchClock>halfDuration)
          {
              inAddedTime=true;
              if(matchClock>halfDuration+addedTime)
              {
                  matchClock=0;
                  addedTime=0;
                  inAddedTime=false;
                  // Ends swap and pendingStoppage 20 marks the break. The clock does not run until
                  // that is cleared.
                  canvasHelper.sides[0]=-canvasHelper.sides[0];
                  canvasHelper.sides[1]=-canvasHelper.sides[1];
                  phase=-1;
                  pendingStoppage=20;
                  velX[0]=0;
                  velY[0]=0;
                  halvesPlayed++;
                  if(halvesPlayed==1)
                  {
                      canvasHelper.playSound(2,2);
                      setMessage(canvasHelper.labels[97],40);
                  }
                  // After the second half of normal or extra time, a draw goes to extra time if
                  // optionB is 1 and none was played yet, else to a shootout if optionA is 1, else
                  // the match ends.
                  if(halvesPlayed>1)
                  {
                      canvasHelper.playSound(2,3);
                      setMessage(canvasHelper.labels[98],40);
                      if(canvasHelper.goals[0]==canvasHelper.goals[1])
                      {
                          if(!extraTime&canvasHelper.optionB==1)
                          {
                              setMessage(canvasHelper.labels[100],40);
                              // An extra period's halves are a third as long: 900,166 shows as
                              // 15:00. extraTime allows only one such period, and halvesPlayed
                              // restarts so the HUD counts halves 1 and 2 again.
                              halfDuration/=3;
                              halvesPlayed=0;
                              extraTime=true;
                          }
                          else if(canvasHelper.optionA==1)
                          {
                              // The shootout cancels the swap just made and clears every pending
                              // stoppage, restart and message.
                              canvasHelper.sides[0]=-canvasHelper.sides[0];
                              canvasHelper.sides[1]=-canvasHelper.sides[1];
                              setMessage(canvasHelper.labels[99],40);
                              canvasHelper.shotCount[0]=0;
                              canvasHelper.shotCount[1]=0;
                              canvasHelper.foulCount[0]=0;
                              canvasHelper.foulCount[1]=0;
                              pendingStoppage=0;
                              phase=0;
                              restartType=0;
                              foulKind=0;
                              messageTimer=0;
                              stopped=false;
                              leader[0]=0;
                              isShootout=true;
                              // The shootout starts at turn 0. When this reaches 0, the shootout
                              // branch above sets up each kick.
                              shootoutDelay=5;
                          }
                          else
                          {
                              roundEnd=true;
                          }
                      }
                      else
                      {
                          roundEnd=true;
                      }
                  }
              }
          }
      }
      // During a message the whistle sounds at 14, and added time grows by 200/statValues per
      // frame. The count only runs down once stopped is set.
      if(messageTimer>0)
      {
          if(messageTimer==14)
              canvasHelper.playSound(2,1);
          if(!isKickoff)
              addedTime+=200/canvasHelper.statValues[canvasHelper.statIndex];
          if(stopped)
              messageTimer--;
      }
  }

  /**
   * Resets the unit's zone flags and sets its home spot and default target. An outfield unit
   * targets its formation spot shifted toward the ball. The keeper keeps its formation x, or
   * stands on its goal line in a penalty, and tracks half the ball's y.
   */
  public final void updateHomeTarget(int i, int side)
  {
      nearHome[i]=false;
      closeToHome[i]=false;
      ballNearHome[i]=false;
      driftX[i]=0;
      driftY[i]=0;
      if(!isGoalKick)
      {
          // Every home spot shifts toward the ball's quarter, by 512 along x and 256 along y,
          // except during isGoalKick.
          driftX[i]=ManagerCanvas.sign(posX[0])<<9;
          driftY[i]=ManagerCanvas.sign(posY[0])<<8;
      }
      // The formation spot comes from the tactic loaded for this side, indexed by slotIndex.
      pushX[i]=canvasHelper.startXs[side][slotIndex[i]];
      pushY[i]=canvasHelper.startYs[side][slotIndex[i]];
      if(unitType[i]==keeperType)
      {
          // posX[0]+6000*sides is the ball's distance from the own goal line at -6000*sides. The
          // keeper counts the ball as near within 3000 of that line and 2250 of the centre
          // line.
          if(ManagerCanvas.abs(posY[0])<quarterWidth+eighthWidth&&ManagerCanvas.abs(posX[0]+trackHalfLen*canvasHelper.sides[side])<quarterWidth+quarterWidth)
              ballNearHome[i]=true;
          pushY[i]+=driftY[i];
          if(isPenalty)
              targetX[i]=-(trackHalfLen-(sixteenthWidth>>1))*canvasHelper.sides[side];
          else
              targetX[i]=pushX[i];
          targetY[i]=posY[0]>>1;
      }
      else
      {
          // ballNearHome is tested against the unshifted spot, within 1000 along x and 400 along
          // y.
          if(ManagerCanvas.abs(posX[0]-pushX[i])<1000&&ManagerCanvas.abs(posY[0]-pushY[i])<400)
              ballNearHome[i]=true;
          pushX[i]+=driftX[i];
          pushY[i]+=driftY[i];
          targetX[i]=pushX[i];
          targetY[i]=pushY[i];
      }
      // nearHome is within 1500 × 450 of the shifted spot, and closeToHome within 1300 × 350.
      if(ManagerCanvas.abs(posX[i]-pushX[i])<1500&&ManagerCanvas.abs(posY[i]-pushY[i])<450)
      {
          nearHome[i]=true;
          if(ManagerCanvas.abs(posX[i]-pushX[i])<1300&&ManagerCanvas.abs(posY[i]-pushY[i])<350)
              closeToHome[i]=true;
      }
  }

  public final void setKeeperTarget(int i, int side)
  {
      // With the ball more than 4125 into the keeper's half and within 1500 of the centre line,
      // the keeper goes for its lead point.
      if(posX[0]*canvasHelper.sides[side]+(halfWidth+eighthWidth+sixteenthWidth)<0&ManagerCanvas.abs(posY[0])<quarterWidth)
      {
          targetX[i]=posX[0]+(velX[0]>>4);
          targetY[i]=posY[0]+(velY[0]>>4);
          return;
      }
      // Otherwise it stands halfway between the ball and its own goal line at half the ball's y.
      // For a side attacking +x, a ball at (-2000, 800) gives (-4000, 400).
      targetX[i]=posX[0]-trackHalfLen*canvasHelper.sides[side]>>1;
      targetY[i]=posY[0]>>1;
  }

  public final void setBackTarget(int unit, int side)
  {
      targetX[unit]=posX[0]-trackHalfLen*canvasHelper.sides[side]>>1;
      targetY[unit]=posY[0]>>3;
  }

  /**
   * Starts a keeper's reaction to a shot. A computer keeper close to the ball's path jumps up for
   * a ball above 700 and otherwise dives. A human keeper in a penalty dives along its y key, or
   * with no y key jumps for a high ball.
   */
  public final void saveShot(int i, int unit)
  {
      int j=-100;
      int k=velY[0];
      int i1=velX[0];
      int j1=posX[i];
      int k1=posY[i];
      // distance of the unit from the ball's line of travel
      int l1=ManagerCanvas.abs(k*posX[0]+i1*posY[0]-k*j1-i1*k1)/ManagerCanvas.isqrt((long)(k*k+i1*i1));
      // A human keeper in a penalty reads the keys through updateUnit. j becomes -1, 0 or 1 and
      // the spin is cleared.
      if(isPenalty&&canvasHelper.controlSlot[unit]!=-1)
      {
          updateUnit(i,unit);
          j=ManagerCanvas.sign(spinY[i]);
          spinY[i]=0;
          spinX[i]=0;
      }
      // By precedence this is ((l1 < 150) & (j == -100)) | (j == 0).
      if(l1<150&j==-100|j==0)
      {
          if(posZ[0]>700)
          {
              setState(i,STATE_DIVE);
              velZ[i]=2000;
              posZ[i]=10;
              stepY[i]=0;
              stepX[i]=canvasHelper.sides[unit];
              if(j==-100)
              {
                  if(isPenalty)
                      velX[i]=100*canvasHelper.sides[unit];
                  else
                      velX[i]=posX[0]+(velX[0]>>2)-posX[i];
                  velY[i]=posY[0]+(velY[0]>>1)-posY[i];
              }
          }
      }
      else
      {
          setState(i,STATE_DIVE);
          velZ[i]=3000;
          posZ[i]=10;
          if(j==-100)
          {
              int i2=1;
              // In isPenalty a computer keeper dives away from the ball when a roll above 40-skill
              // succeeds.
              if(isPenalty&&canvasHelper.randomInt(100)>40-skill)
                  i2=-1;
              // In a penalty, or within 750 of the goal line, the dive's x speed is only 100
              // toward the attacked end.
              if(isPenalty|ManagerCanvas.abs(posX[i])>trackHalfLen-eighthWidth)
                  velX[i]=100*canvasHelper.sides[unit];
              else
                  velX[i]=(posX[0]+(velX[0]>>2)-posX[i])*i2;
              velY[i]=(posY[0]+(velY[0]>>2)-posY[i])*i2;
          }
          else
          {
              velX[i]=100*canvasHelper.sides[unit];
              velY[i]=1200*j;
          }
      }
      // Caches the speeds and turns the keeper along its dive.
      absVelX[i]=ManagerCanvas.abs(velX[i]);
      absVelZ[i]=ManagerCanvas.abs(velZ[i]);
      absVelY[i]=ManagerCanvas.abs(velY[i]);
      stepX[i]=ManagerCanvas.sign(velX[i]);
      stepY[i]=ManagerCanvas.sign(velY[i]);
  }

  public final void jumpAtBall(int unit, int idx)
  {
      // The unit jumps toward halfway to the ball's lead point. The side's jumpCooldown is set
      // to 10.
      canvasHelper.jumpCooldown[idx]=10;
      // posZ starts at 10 so updatePhysics treats the unit as airborne and applies gravity instead
      // of a ground bounce.
      velZ[unit]=2000;
      posZ[unit]=10;
      velX[unit]=posX[0]+(velX[0]>>1)-posX[unit]>>1;
      velY[unit]=posY[0]+(velY[0]>>1)-posY[unit]>>1;
      stepX[unit]=ManagerCanvas.sign(velX[unit]);
      stepY[unit]=ManagerCanvas.sign(velY[unit]);
      absVelX[unit]=ManagerCanvas.abs(velX[unit]);
      absVelZ[unit]=ManagerCanvas.abs(velZ[unit]);
      absVelY[unit]=ManagerCanvas.abs(velY[unit]);
  }

  /**
   * A small hop of vertical speed 1500, lifted 10 off the ground so gravity takes over.
   */
  public final void jumpUnit(int unit)
  {
      velZ[unit]=1500;
      posZ[unit]=10;
  }

  public final boolean handleBoundary(int i, int side)
  {
      // Only a unit being substituted (outgoingUnit) or already sent off walks. It heads to x=0 and
      // then off the y=-3000 side. drawUnit clamps y at -3750, which is exactly where the next
      // test fails, so the exit branch is reached.
      if(outgoingUnit!=i&&redCards[i]<1)
          return false;
      if(ManagerCanvas.abs(posX[i])>256)
      {
          targetX[i]=0;
          targetY[i]=-halfWidth;
      }
      else if(posY[i]>-halfWidth-eighthWidth)
      {
          targetX[i]=0;
          targetY[i]=-halfWidth-quarterWidth;
      }
      else
      {
          // At the exit point a sent-off unit is removed. A substituted unit's data is written
          // back, the incoming player swapped into its squad row and read back, so the same slot
          // now plays as the new player.
          if(redCards[i]>0)
          {
              alive[i]=false;
          }
          else
          {
              swapRecords(1);
              canvasHelper.playerSuspended[side][canvasHelper.setPieces[side][0]-1]=true;
              canvasHelper.playerInjured[side][canvasHelper.setPieces[side][1]-1]=false;
              canvasHelper.swapPlayers(side,canvasHelper.setPieces[side][0]-1,canvasHelper.setPieces[side][1]-1);
              swapRecords(-1);
              // runSpeed is set from the new player's injury flag or role.
              if(injured[i]==1)
                  runSpeed[i]=200;
              else if(unitType[i]==keeperType)
                  runSpeed[i]=325;
              else
                  runSpeed[i]=300;
          }
          clearSelection(side);
          // Pushing restartTicks past delayTimer+15 makes the pending restart happen on the next
          // frame.
          restartTicks=delayTimer+25;
          sentOffUnit=0;
          bookedUnit=0;
      }
      return true;
  }

  /**
   * Keeper AI for one update: home target, walking off, carrying, distributing, saving and
   * restarts. The chosen target is handed to steerToTarget.
   */
  public final void updateKeeper(int i, int side)
  {
      updateHomeTarget(i,side);
      if(!handleBoundary(i,side))
      {
          // By precedence: (open play or taking the restart) with no message and no pause.
          if((canAct|leader[0]==i)&messageTimer==0&pauseTicks==0)
          {
              if(holdTimer[0]==i)
              {
                  // Carrying in its hands inside its own box, the keeper walks toward the attacked
                  // end at y ±1500. Once out of the box the ball drops to its feet and it passes.
                  if(inOwnBox[i])
                  {
                      targetX[i]=trackHalfLen*canvasHelper.sides[side];
                      targetY[i]=ManagerCanvas.sign(posY[i])*quarterWidth;
                  }
                  else
                  {
                      grabbedUnit[0]=(short)i;
                      holdTimer[0]=0;
                      stepX[i]=canvasHelper.sides[side];
                      pickTarget(i,side,true,false);
                  }
              }
              else if(grabbedUnit[0]==i)
              {
                  // With the ball at its feet in its own box, and not taking a restart, the keeper
                  // picks it up and stops unless it is diving.
                  if(inOwnBox[i]&leader[0]!=i)
                  {
                      holdTimer[0]=(short)i;
                      if(state[i]!=STATE_DIVE)
                      {
                          velX[i]=0;
                          velY[i]=0;
                          stepX[i]=0;
                          stepY[i]=0;
                          setState(i,STATE_HOLD);
                      }
                  }
                  targetX[i]=trackHalfLen*canvasHelper.sides[side];
                  targetY[i]=pushY[i];
                  // A keeper taking a restart clears straight away.
                  if(leader[0]==i)
                  {
                      stepX[i]=canvasHelper.sides[side];
                      // A keeper taking a restart clears with a lofted kick of power 27.
                      kickBall(i,0,side,27);
                  }
                  else if(!inOwnBox[i])
                  {
                      stepX[i]=canvasHelper.sides[side];
                      pickTarget(i,side,true,false);
                  }
              }
              else if(posX[0]*canvasHelper.sides[side]+halfWidth<0)
              {
                  // Ball more than 3000 into the keeper's half and loose for at least two frames.
                  if(idleTicks>1)
                  {
                      // Saves only when the last kick was not a pass, the ball moves faster than
                      // 550 toward its goal, lies in front of a point 512 behind the keeper, and
                      // is within 750-2*skill, which is 650 at skill 50.
                      if(lastAction[0]<=0&&absVelX[0]+absVelY[0]>550
                              &&ManagerCanvas.sign(posX[0]-(posX[i]-(canvasHelper.sides[side]<<9)))==canvasHelper.sides[side]
                              &&ManagerCanvas.sign(velX[0])==-canvasHelper.sides[side]&&distanceTo(i,0,false)<750-(skill<<1))
                          saveShot(i,side);
                      if(state[i]!=STATE_DIVE&(pendingStoppage==0|leader[0]==i))
                      {
                          setKeeperTarget(i,side);
                      }
                      else
                      {
                          targetX[i]=posX[0]+(velX[0]>>4);
                          targetY[i]=posY[0]+(velY[0]>>4);
                      }
                  }
                  else if(posX[0]*canvasHelper.sides[side]+halfWidth<0)
                  {
                      setKeeperTarget(i,side);
                  }
                  else
                  {
                      targetX[i]=(velX[0]>>2)-(trackHalfLen-sixteenthWidth)*canvasHelper.sides[side];
                      targetY[i]=(velY[0]>>2)+(posY[0]>>1);
                  }
              }
              else if(posX[0]*canvasHelper.sides[side]+halfWidth<0)
              {
                  setKeeperTarget(i,side);
              }
          }
          else if(leader[0]==i)
          {
              // During a goal kick's message the keeper walks to its own goal line at y
              // ±750. Once within 256 of that spot, play may resume.
              if(isGoalKick&messageTimer>0)
              {
                  targetX[i]=-trackHalfLen*canvasHelper.sides[side];
                  targetY[i]=eighthWidth*ManagerCanvas.sign(posY[0]);
                  if(ManagerCanvas.abs(targetX[i]-posX[i])+ManagerCanvas.abs(targetY[i]-posY[i])<256)
                  {
                      canSpawn=true;
                      stopped=true;
                  }
              }
          }
          else if(isThrowIn|isCorner&&posX[0]*canvasHelper.sides[side]+(halfWidth+quarterWidth)<0)
          {
              // By precedence this runs for a throw-in or corner while the ball is more than 4500
              // into the keeper's half.
              setBackTarget(i,side);
          }
      }
      // In a penalty the keeper's target is its own position, so steering leaves it still and only
      // saveShot moves it.
      if(isPenalty)
      {
          targetX[i]=posX[i];
          targetY[i]=posY[i];
      }
      steerToTarget(i);
  }

  public final void updateFieldPlayer(int i, int side)
  {
      updateHomeTarget(i,side);
      // handleBoundary always runs first because it moves walking-off units; when it returns true
      // the rest is skipped. By precedence the remaining test is (!isGoalKick & possession test)
      // | isKickoff, so during a kickoff the branch is always entered. The possession test makes
      // field players hold off while a keeper keeps the ball, but only for its first 60 frames.
      if(!handleBoundary(i,side)&&!isGoalKick&(unitType[grabbedUnit[0]]!=keeperType|grabbedUnit[grabbedUnit[0]]>60|grabbedUnit[0]==0|leader[0]==i)|isKickoff)
      {
          // After a goal, the scoring side celebrates in place of normal play.
          if(scoringUnit!=0)
          {
              if(sideOf[scoringUnit]==side)
              {
                  // The scorer runs toward x = -6000*sides at y 0 and jumps when a roll of
                  // randomInt(100) is above 90.
                  if(scoringUnit==i)
                  {
                      targetX[i]=-trackHalfLen*canvasHelper.sides[side];
                      targetY[i]=0;
                      if(canvasHelper.randomInt(100)>90)
                      {
                          jumpUnit(i);
                          setState(i,STATE_CELEBRATE);
                      }
                  }
                  else if(slotIndex[i]>4)
                  {
                      // Teammates with slotIndex above 4 converge on the scorer and jump within
                      // 256 of it on a roll above 95.
                      targetX[i]=posX[scoringUnit];
                      targetY[i]=posY[scoringUnit];
                      if(distanceTo(i,scoringUnit,true)<256&&canvasHelper.randomInt(100)>95)
                      {
                          jumpUnit(i);
                          setState(i,STATE_CELEBRATE);
                      }
                  }
              }
          }
          else if(canAct&messageTimer==0&pauseTicks==0|leader[0]==i)
          {
              // By precedence the branch runs in open play with no message and no pause, or for
              // the restart taker.
              if(leader[0]==i)
              {
                  // An off-screen taker is moved to 1500 from the camera along x so it reaches the
                  // ball quickly.
                  if(!onScreen[i])
                      posX[i]=cameraX+1500*ManagerCanvas.sign(posX[i]-cameraX);
                  // The taker's approach spot is 64 beyond the ball outward for a corner, and
                  // otherwise 64 behind it relative to its attack direction.
                  if(isCorner)
                  {
                      targetX[i]=posX[0]+(ManagerCanvas.sign(posX[0])<<6);
                      targetY[i]=posY[0]+(ManagerCanvas.sign(posY[0])<<6);
                  }
                  else
                  {
                      targetX[i]=posX[0]-(ManagerCanvas.sign(canvasHelper.sides[sideOf[i]])<<6);
                      targetY[i]=posY[0]+(ManagerCanvas.sign(posY[0])<<6);
                  }
                  // A computer taker kicks after 30 contact frames. A penalty goes at x ±9000 and
                  // y = randomInt(5)*600-1500 with power 25+randomInt(5); other restarts pass.
                  if(grabbedUnit[i]>=30)
                  {
                      if(isPenalty)
                      {
                          aimX[i]=(trackHalfLen+halfWidth)*ManagerCanvas.sign(posX[0]);
                          aimY[i]=canvasHelper.randomInt(5)*600-1500;
                          kickBall(i,-2,side,25+canvasHelper.randomInt(5));
                      }
                      else
                      {
                          pickTarget(i,side,true,false);
                      }
                  }
              }
              else if(grabbedUnit[0]==i)
              {
                  // The holder heads for the attacked goal line. It aims at y 0 once past x =
                  // -4500 in its attacking direction, and follows its home lane before that.
                  targetX[i]=trackHalfLen*canvasHelper.sides[side];
                  if(posX[i]*canvasHelper.sides[side]+(halfWidth+quarterWidth)>0)
                      targetY[i]=0;
                  else
                      targetY[i]=pushY[i];
                  // Passes when the nearest opponent is within 400-2*skill and a roll beats
                  // 25+2*skill, or when it is taking a restart.
                  boolean passNow=distanceTo(canvasHelper.nearestIdx[1-side][1],0,true)<400-(skill<<1)
                          &canvasHelper.randomInt(100)>25+(skill<<1)|leader[0]==i;
                  // Near the enemy goal, or away from home on a roll above 80, it may shoot. A
                  // roll above 30+skill, or having no teammate, gives a power-25 shot at the
                  // attacked goal; otherwise it passes.
                  if(nearEnemyGoal[i]|!closeToHome[i]&canvasHelper.randomInt(100)>80)
                  {
                      passNow=true;
                      if(canvasHelper.randomInt(100)>30+skill|nearestB[i]==0&nearestA[i]==0)
                      {
                          stepX[i]=canvasHelper.sides[side];
                          kickBall(i,0,side,25);
                          passNow=false;
                      }
                  }
                  if(passNow)
                      pickTarget(i,side,true,false);
              }
              else if(lastAction[0]==i|sideOf[grabbedUnit[0]]!=sideOf[i]&canvasHelper.nearestIdx[side][1]==i
                      |canvasHelper.nearestIdx[side][2]==i&unitType[canvasHelper.nearestIdx[side][1]]==keeperType)
              {
                  // By precedence the chasers are the last pass's receiver, the side's nearest
                  // unit when the side does not hold the ball (a loose ball counts, as sideOf[0]
                  // is -1), and the second-nearest when the nearest is the keeper.
                  if(canvasHelper.nearestIdx[side][1]==i)
                  {
                      evaluateTarget(i,side);
                      // The nearest unit, running toward the ball in its attack direction, may
                      // take an offered aerial action on a roll above skill+10, or else get extra
                      // pushes.
                      if(ManagerCanvas.sign(posX[0]-posX[i])==canvasHelper.sides[side]&ManagerCanvas.sign(velX[i])==canvasHelper.sides[side])
                      {
                          if(canvasHelper.randomInt(100)>skill+10)
                          {
                              if(wantMove[i])
                                  setAction(i,side,STATE_LEFT);
                              else if(wantAttack[i])
                                  setAction(i,side,STATE_RIGHT);
                          }
                          else if(canvasHelper.randomInt(100)>skill+10&&velZ[i]==0&&absVelX[i]+absVelY[i]>>1<450)
                          {
                              for(int j=1;j<3;j++)
                                  boostUnit(i,side);
                          }
                      }
                      else if(wantRetreat[i]&canvasHelper.randomInt(100)>80&!inEnemyBox[grabbedUnit[0]])
                      {
                          // Against an opposing holder outside that holder's attacking box, a
                          // tackle is tried on a roll above 80.
                          slideTackle(i,5);
                      }
                  }
                  // A loose ball is chased at once by a human side or by the side that touched it
                  // last. Otherwise the chase waits until idleTicks passes 1.5*skill, which is 75
                  // at skill 50.
                  if(grabbedUnit[0]==0)
                  {
                      if(idleTicks>skill*3/2|canvasHelper.controlSlot[side]!=-1|sideOf[targetIndex[0]]==side)
                      {
                          targetX[i]=posX[0]+(velX[0]>>2);
                          targetY[i]=posY[0]+(velY[0]>>2);
                      }
                  }
                  else if(sideOf[grabbedUnit[0]]!=sideOf[i])
                  {
                      // An opposing holder is pressed after 1.5*skill frames of possession, or at
                      // once by a human side.
                      if(grabbedUnit[grabbedUnit[0]]>skill*3/2|canvasHelper.controlSlot[side]!=-1)
                      {
                          targetX[i]=posX[0]+(velX[0]>>2);
                          targetY[i]=posY[0]+(velY[0]>>2);
                      }
                  }
                  else
                  {
                      // With a teammate on the ball the unit supports 1024 ahead of it, in the
                      // mirror of the holder's home lane.
                      targetX[i]=posX[grabbedUnit[0]]+(canvasHelper.sides[side]<<10);
                      targetY[i]=-pushY[grabbedUnit[0]];
                  }
              }
          }
          else if(!isKickoff)
          {
              if(leader[0]!=i)
              {
                  for(int j=1;j<=3;j++)
                  {
                      if(canvasHelper.nearestIdx[side][j]==i)
                      {
                          // While a restart is being taken, the side's three nearest units form
                          // around the ball at angles set by their slot. isCorner spaces them
                          // four times wider.
                          targetX[i]=posX[0]+(canvasHelper.cosDeg(slotIndex[i]<<7)<<3);
                          targetY[i]=posY[0]+(canvasHelper.sinDeg(slotIndex[i]<<7)<<3);
                          if(isCorner)
                          {
                              targetX[i]=posX[0]+(canvasHelper.cosDeg(slotIndex[i]<<7)<<5);
                              targetY[i]=posY[0]+(canvasHelper.sinDeg(slotIndex[i]<<7)<<5);
                          }
                          else if(isPenalty)
                          {
                              if(targetX[i]*ManagerCanvas.sign(posX[0])-posX[leader[0]]+256>0)
                                  targetX[i]=posX[leader[0]]-256*ManagerCanvas.sign(restartType);
                          }
                          else if(isFreeKick)
                          {
                              // The defending side near its own goal, within 3750 of its line,
                              // builds a wall 800 from the ball toward that goal at 3/4 of the
                              // ball's y, its three units 256 apart.
                              if(canvasHelper.sides[side]==-ManagerCanvas.sign(restartType))
                              {
                                  if(ManagerCanvas.abs(trackHalfLen*ManagerCanvas.sign(restartType)-posX[0])<halfWidth+eighthWidth)
                                  {
                                      targetX[i]=posX[0]+ManagerCanvas.sign(trackHalfLen*restartType)*800;
                                      targetY[i]=(posY[0]>>1)+(posY[0]>>2)+(j-1<<8);
                                  }
                              }
                              else if(targetX[i]*ManagerCanvas.sign(restartType)-posX[leader[0]]+256>0)
                              {
                                  // Attacking units are kept at least 256 behind the taker.
                                  targetX[i]=posX[leader[0]]-(ManagerCanvas.sign(restartType)<<8);
                              }
                          }
                          // Targets within 93 of an end line or a touchline are mirrored to the
                          // other side of the ball.
                          if(ManagerCanvas.abs(targetX[i])>trackHalfLen-(sixteenthWidth>>2))
                              targetX[i]=posX[0]-(canvasHelper.cosDeg(slotIndex[i]<<7)<<3);
                          if(ManagerCanvas.abs(targetY[i])>halfWidth-(sixteenthWidth>>2))
                              targetY[i]=posY[0]-(canvasHelper.sinDeg(slotIndex[i]<<7)<<3);
                      }
                  }
              }
          }
          else
          {
              // At a kickoff each unit takes its formation spot, nudged 128 toward its own goal
              // along x and 64 along y.
              targetX[i]=canvasHelper.startXs[side][slotIndex[i]]-(canvasHelper.sides[side]<<7);
              targetY[i]=canvasHelper.startYs[side][slotIndex[i]]-(canvasHelper.sides[side]<<6);
              if(ManagerCanvas.sign(restartType)==-canvasHelper.sides[side])
              {
                  // On the kicking side, slot lastIndex goes to the ball, and slot 11 goes to
                  // (-93*sides, 93) beside it.
                  if(i==lastIndex+side*11)
                  {
                      targetX[i]=posX[0];
                      targetY[i]=posY[0];
                  }
                  else if(i==11+side*11)
                  {
                      targetX[i]=-(sixteenthWidth*canvasHelper.sides[side]>>2);
                      targetY[i]=sixteenthWidth>>2;
                  }
              }
              else if(i==10+side*11)
              {
                  // On the other side, slots 10 and 11 stand at x = -750*sides, 750 either side of
                  // the centre.
                  targetX[i]=-eighthWidth*canvasHelper.sides[side];
                  targetY[i]=-eighthWidth;
              }
              else if(i==11+side*11)
              {
                  targetX[i]=-eighthWidth*canvasHelper.sides[side];
                  targetY[i]=eighthWidth;
              }
              // Every target is kept in the unit's own half.
              if(targetX[i]*canvasHelper.sides[side]>0)
                  targetX[i]=-targetX[i];
          }
      }
      steerToTarget(i);
  }

  public final void clearSelection(int i)
  {
      canvasHelper.setPieces[i][0]=0;
      canvasHelper.setPieces[i][1]=0;
      canvasHelper.selectedPlayers[0]=0;
      canvasHelper.selectedPlayers[1]=0;
      outgoingUnit=0;
      incomingPlayer=0;
  }

  public final void steerToTarget(int i)
  {
      // More than 100 off on an axis, the unit's spin is set toward the target and boostUnit moves
      // it. Within 100, an idle or moving unit's velocity is set to the gap, which settles it.
      distX[i]=(short)(targetX[i]-posX[i]);
      distY[i]=(short)(targetY[i]-posY[i]);
      if(ManagerCanvas.abs(distX[i])>100)
          spinX[i]=(short)ManagerCanvas.sign(distX[i]);
      else if(state[i]==STATE_IDLE|state[i]==STATE_MOVE)
          velX[i]=distX[i];
      if(ManagerCanvas.abs(distY[i])>100)
      {
          spinY[i]=(short)ManagerCanvas.sign(distY[i]);
          // A far y returns here, leaving velY to the boost.
          return;
      }
      if(state[i]==STATE_IDLE|state[i]==STATE_MOVE)
          velY[i]=distY[i];
  }

  /**
   * Finds up to two teammates of i among the side's slots, skipping dead units.
   */
  public final void findNeighbors(int i, int side, boolean forwardOnly, boolean nearOnly)
  {
      int first=1;
      int last=11;
      if(side==1)
      {
          first=12;
          last=22;
      }
      nearestA[i]=0;
      nearestB[i]=0;
      int dirX=0;
      int dirY=0;
      // forwardOnly keeps teammates not behind along each facing axis. A zero facing allows both
      // ways because the product is then 0.
      if(forwardOnly)
      {
          dirX=ManagerCanvas.sign(stepX[i]);
          dirY=ManagerCanvas.sign(stepY[i]);
      }
      int bestA=trackHalfLen;
      int bestB=trackHalfLen;
      for(int j=first;j<=last;j++)
      {
          if(j!=i&&alive[j]&&(posX[j]-posX[i])*dirX>=0&&(posY[j]-posY[i])*dirY>=0)
          {
              int d=ManagerCanvas.abs(posX[j]-posX[i])+ManagerCanvas.abs(posY[j]-posY[i])>>1;
              // nearOnly keeps teammates within 1500 by half Manhattan distance.
              if(!nearOnly|d<quarterWidth)
              {
                  if(d<bestA|nearestA[i]==0)
                  {
                      nearestB[i]=nearestA[i];
                      nearestA[i]=(short)j;
                      bestA=d;
                  }
                  else if(d<bestB|nearestB[i]==0)
                  {
                      nearestB[i]=(short)j;
                      bestB=d;
                  }
              }
          }
      }
  }

  public final void boostUnit(int unit, int idx)
  {
      // The push applies only on the ground (posZ ≤ 1). The human-controlled unit gets 5/4:
      // runSpeed 300 adds 375 per axis, where others add 300.
      if(posZ[unit]<=1)
      {
          if(unit==canvasHelper.controlSlot[idx])
          {
              velX[unit]+=runSpeed[unit]*ManagerCanvas.sign(spinX[unit])*5>>2;
              velY[unit]+=runSpeed[unit]*ManagerCanvas.sign(spinY[unit])*5>>2;
              return;
          }
          velX[unit]+=runSpeed[unit]*ManagerCanvas.sign(spinX[unit]);
          velY[unit]+=runSpeed[unit]*ManagerCanvas.sign(spinY[unit]);
      }
  }

  public final void setMessage(String message, int ticks)
  {
      popupTimer=ticks;
      popupMessage=message;
  }

  public final void attachBall(int unit)
  {
      posX[0]=posX[unit]+(stepX[unit]<<6);
      posY[0]=posY[unit]+(stepY[unit]<<6)-2;
  }

  /**
   * Sets the box flags from the unit's position. The band is |y| < 2625, nearEnemyGoal is within
   * 3000 of the attacked line, and each box is |y| < 1500 within 2250 of its line. The own-box
   * case returns early.
   */
  public final void updateZones(int i, int side)
  {
      inOwnBox[i]=false;
      inEnemyBox[i]=false;
      nearEnemyGoal[i]=false;
      if(ManagerCanvas.abs(posY[i])<quarterWidth+eighthWidth+sixteenthWidth)
      {
          if(ManagerCanvas.abs(posX[i]-trackHalfLen*canvasHelper.sides[side])<quarterWidth+eighthWidth+eighthWidth)
              nearEnemyGoal[i]=true;
          if(ManagerCanvas.abs(posY[i])<quarterWidth)
          {
              if(ManagerCanvas.abs(posX[i]+trackHalfLen*canvasHelper.sides[side])<quarterWidth+eighthWidth)
              {
                  inOwnBox[i]=true;
                  return;
              }
              if(ManagerCanvas.abs(posX[i]-trackHalfLen*canvasHelper.sides[side])<quarterWidth+eighthWidth)
                  inEnemyBox[i]=true;
          }
      }
  }

  public final void swapRecords(int key)
  {
      // Key 1 writes slots 1..22 back to the squad arrays, by side and slotIndex-1. Any other key
      // reads them into the unit arrays. Slot 0, the ball, is left out.
      if(key==1)
      {
          for(int i=1;i<=22;i++)
          {
              canvasHelper.playerYellow[sideOf[i]][slotIndex[i]-1]=yellowCards[i];
              canvasHelper.playerRed[sideOf[i]][slotIndex[i]-1]=redCards[i];
              canvasHelper.playerGoals[sideOf[i]][slotIndex[i]-1]=injured[i];
              canvasHelper.playerNumbers[sideOf[i]][slotIndex[i]-1]=displayNumber[i];
              canvasHelper.playerNames[sideOf[i]][slotIndex[i]-1]=label[i];
              canvasHelper.playerPositions[sideOf[i]][slotIndex[i]-1]=unitName[i];
              canvasHelper.playerStamina[sideOf[i]][slotIndex[i]-1]=(byte)weightA[i];
              canvasHelper.playerDefense[sideOf[i]][slotIndex[i]-1]=(byte)weightB[i];
              canvasHelper.playerAttack[sideOf[i]][slotIndex[i]-1]=(byte)weightC[i];
          }
          return;
      }
      for(int j=1;j<=22;j++)
      {
          yellowCards[j]=canvasHelper.playerYellow[sideOf[j]][slotIndex[j]-1];
          redCards[j]=canvasHelper.playerRed[sideOf[j]][slotIndex[j]-1];
          injured[j]=canvasHelper.playerGoals[sideOf[j]][slotIndex[j]-1];
          displayNumber[j]=canvasHelper.playerNumbers[sideOf[j]][slotIndex[j]-1];
          label[j]=canvasHelper.playerNames[sideOf[j]][slotIndex[j]-1];
          unitName[j]=canvasHelper.playerPositions[sideOf[j]][slotIndex[j]-1];
          weightA[j]=(short)canvasHelper.playerStamina[sideOf[j]][slotIndex[j]-1];
          weightB[j]=(short)canvasHelper.playerDefense[sideOf[j]][slotIndex[j]-1];
          weightC[j]=(short)canvasHelper.playerAttack[sideOf[j]][slotIndex[j]-1];
      }
  }

  public final void bookFoul(int unit, int side)
  {
      // A first booking always goes through. A second one, which sends the unit off through
      // redCards and sentOffUnit, applies only while the side still has all 11 players.
      if(countActive(side)>10|yellowCards[unit]==0)
      {
          yellowCards[unit]++;
          bookedUnit=unit;
          if(yellowCards[unit]>1)
          {
              redCards[unit]++;
              sentOffUnit=unit;
          }
      }
  }

  public final boolean shouldYield(int i, int unit)
  {
      // Decides whether challenger i takes the ball from the current holder. A loose ball (holder
      // 0) is always taken, except that the keeper refuses above a difficulty-based roll.
      // Against a holder each side rolls its zone weight: A past quarterWidth toward the enemy
      // goal, C past quarterWidth toward its own, B between. The keeper always wins.
      if(i!=0&&i!=unit)
      {
          if(unit==0)
          {
              if(unitType[i]==keeperType&&canvasHelper.randomInt(100)>35+10*canvasHelper.difficulty)
                  return false;
              return true;
          }
          short j;
          if((posX[i]-quarterWidth)*canvasHelper.sides[sideOf[i]]>0)
              j=weightA[i];
          else if((posX[i]+quarterWidth)*canvasHelper.sides[sideOf[i]]<0)
              j=weightC[i];
          else
              j=weightB[i];
          short k;
          if((posX[unit]-quarterWidth)*canvasHelper.sides[sideOf[unit]]>0)
              k=weightA[unit];
          else if((posX[unit]+quarterWidth)*canvasHelper.sides[sideOf[unit]]<0)
              k=weightC[unit];
          else
              k=weightB[unit];
          // With weights 60 and 40 the challenger wins when randomInt(60) beats randomInt(40).
          return canvasHelper.randomInt(j)>canvasHelper.randomInt(k)|unitType[i]==keeperType;
      }
      return true;
  }

  /**
   * One unit's frame: steering or AI for mobile states, then the ball-capture test and its
   * outcome. That covers tackles and fouls, aerial hits, keeper parries and catches, dribbling and
   * restart pickup.
   */
  public final void updateUnitStep(int unit, int side)
  {
      boolean deflected=false;
      // Steering runs for idle, moving and grabbing units and for the restart taker.
      if(state[unit]==STATE_MOVE|state[unit]==STATE_IDLE|state[unit]==STATE_GRAB|leader[0]==unit)
      {
          // Spin falls one step toward 0 per frame unless fire is held.
          if(!fireHeld[unit])
          {
              spinX[unit]-=ManagerCanvas.sign(spinX[unit]);
              spinY[unit]-=ManagerCanvas.sign(spinY[unit]);
          }
          // The human side steers only with no message and no pause. Other units follow the keeper
          // or field-player AI.
          if(unit==canvasHelper.controlSlot[side]&messageTimer==0&pauseTicks==0)
              updateUnit(unit,side);
          else if(unitType[unit]==keeperType)
              updateKeeper(unit,side);
          else
              updateFieldPlayer(unit,side);
          // Precedence gives restartType==0 | not the holder | (keeper & taker). During a restart
          // the holder is pushed only if it is the keeper taking it.
          if(restartType==0|grabbedUnit[0]!=unit|unitType[unit]==keeperType&leader[0]==unit)
              boostUnit(unit,side);
          // The state follows the spin: a moving idle unit becomes STATE_MOVE, and a stopped
          // moving unit becomes STATE_IDLE.
          if(spinX[unit]!=0|spinY[unit]!=0)
          {
              if(state[unit]==STATE_IDLE)
                  state[unit]=STATE_MOVE;
          }
          else if(state[unit]==STATE_MOVE)
          {
              state[unit]=STATE_IDLE;
          }
      }
      if(unit!=0&unit<23)
      {
          bonusSpeed=0;
          bonusDist=0;
          bonusAngle=0;
          if(cooldown[unit]<1)
          {
              // By precedence, closestIndex==unit & canSpawn and canAct | taker each form one
              // operand. Even a taker must be its side's closest unit while canSpawn is set.
              if((state[unit]==STATE_IDLE|state[unit]==STATE_MOVE|state[unit]==STATE_DIVE|state[unit]==STATE_HOLD
                      |state[unit]==STATE_TACKLE|state[unit]==STATE_GRAB|state[unit]==STATE_LEFT|state[unit]==STATE_RIGHT)
                      &&closestIndex==unit&canSpawn
                      &&(holdTimer[0]==0|holdTimer[0]==unit)
                      &&(charge[grabbedUnit[0]]<25|grabbedUnit[0]==unit)
                      &&(stunTimer[grabbedUnit[0]]==0|canvasHelper.randomInt(100)>95)&&canAct|leader[0]==unit)
              {
                  // The catch window is measured from a point 64 ahead of the unit, with base 200
                  // along y, 180 along x and 180 in height. It grows by 64 for the unit the last
                  // pass targeted, by the keeper's reach from ball speed and by action states.
                  // It shrinks by skill>>1, which is 25 at skill 50.
                  if(lastAction[0]==unit)
                      bonusSpeed=64;
                  if(unitType[unit]==keeperType)
                  {
                      // A keeper's reach is 90 plus terms from the ball's speed, the same whether
                      // diving or not. bonusAngle 850 lets it reach high balls.
                      if(state[unit]==STATE_DIVE)
                          bonusDist=(short)(byte)(90+(absVelX[0]>>10)+(absVelY[0]>>9));
                      else
                          bonusDist=(short)(byte)(90+(absVelX[0]>>10)+(absVelY[0]>>9));
                      bonusAngle=850;
                  }
                  else
                  {
                      if(state[unit]==STATE_KICK|state[unit]==STATE_GRAB)
                          bonusSpeed=128;
                      if(state[unit]==STATE_TACKLE)
                          bonusSpeed=150;
                      if(state[unit]==STATE_LEFT)
                          bonusSpeed=150;
                      if(state[unit]==STATE_RIGHT)
                          bonusSpeed=150;
                  }
                  bonusSpeed-=skill>>1;
                  // For an outfield unit in STATE_KICK at skill 50, bonusSpeed is 128-25 = 103.
                  // The window is then 303 along y, 283 along x and 283 in height.
                  if(ManagerCanvas.abs(posY[unit]+(stepY[unit]<<6)-posY[0])<200+bonusSpeed+bonusDist
                          &&ManagerCanvas.abs(posX[unit]+(stepX[unit]<<6)-posX[0])<180+bonusSpeed+(bonusDist>>3)
                          &&(ManagerCanvas.abs(posZ[unit]-posZ[0])<180+bonusSpeed+bonusAngle|holdTimer[0]==unit)
                          &&shouldYield(unit,grabbedUnit[0]))
                  {
                      updateZones(unit,side);
                      // A new holder starts with clear counters.
                      if(grabbedUnit[0]!=unit)
                      {
                          cooldown[unit]=0;
                          attacking[unit]=0;
                          charge[unit]=0;
                          grabbedUnit[unit]=0;
                          holdTimer[unit]=0;
                          if(restartType==0)
                              attachBall(unit);
                          if(restartType!=0)
                          {
                              bookedUnit=0;
                              placeTaker(unit,side);
                          }
                          // The previous holder loses the ball and waits 10 frames before it can
                          // touch it again.
                          if(grabbedUnit[0]!=0)
                          {
                              cooldown[grabbedUnit[0]]=10;
                              attacking[grabbedUnit[0]]=0;
                              charge[grabbedUnit[0]]=0;
                              grabbedUnit[grabbedUnit[0]]=0;
                              holdTimer[grabbedUnit[0]]=0;
                              // a slide tackle that reaches the holder is a foul
                              if(state[unit]==STATE_TACKLE&&distanceTo(unit,grabbedUnit[0],false)<190)
                              {
                                  updateZones(grabbedUnit[0],sideOf[grabbedUnit[0]]);
                                  setState(grabbedUnit[0],STATE_RECOVER);
                                  foulKind=1;
                                  if(inEnemyBox[grabbedUnit[0]])
                                      foulKind=2;
                                  // A roll above 75 injures the fouled holder, dropping its
                                  // runSpeed to 200, and books the tackler on a further roll above
                                  // 25. Otherwise the tackler is booked on a roll above 45.
                                  if(canvasHelper.randomInt(100)>75)
                                  {
                                      runSpeed[grabbedUnit[0]]=200;
                                      injured[grabbedUnit[0]]=1;
                                      if(canvasHelper.randomInt(100)>25)
                                          bookFoul(unit,side);
                                  }
                                  else if(canvasHelper.randomInt(100)>45)
                                  {
                                      bookFoul(unit,side);
                                  }
                              }
                          }
                      }
                      // Contact in an aerial action kicks at the attacked goal with power 20 at
                      // once.
                      if(state[unit]==STATE_LEFT|state[unit]==STATE_RIGHT)
                      {
                          stepX[unit]=ManagerCanvas.sign(canvasHelper.sides[sideOf[unit]]);
                          targetIndex[0]=(short)unit;
                          grabbedUnit[0]=(short)unit;
                          if(velZ[unit]>0)
                              velZ[unit]=-1;
                          velX[unit]=velX[unit]>>3;
                          kickBall(unit,0,side,20);
                          velZ[unit]=velZ[unit]>>1;
                      }
                      else
                      {
                          if(state[unit]==STATE_DIVE)
                          {
                              // A diving keeper parries a ball whose speeds sum above 3500,
                              // sending it back at 1/8 speed and waiting 10 frames. A slower ball
                              // in its own box is caught.
                              if(absVelX[0]+absVelY[0]>3500)
                              {
                                  velX[0]=-(velX[0]>>3);
                                  posX[0]=posX[unit]+(stepX[unit]<<6);
                                  cooldown[unit]=10;
                                  deflected=true;
                              }
                              else if(inOwnBox[unit])
                              {
                                  holdTimer[0]=(short)unit;
                              }
                          }
                          // isThrowIn restarts are taken from the hands.
                          if(isThrowIn)
                              holdTimer[0]=(short)unit;
                          if(holdTimer[0]==unit)
                          {
                              if(unitType[unit]==keeperType)
                              {
                                  if(!inOwnBox[unit])
                                  {
                                      holdTimer[0]=0;
                                      grabbedUnit[0]=(short)unit;
                                  }
                                  // The held ball sits above the holder: keeper +850 on a slow
                                  // dive, +300 on a fast dive, +500 standing; any other unit +900.
                                  if(state[unit]==STATE_DIVE)
                                  {
                                      if(absVelX[unit]+absVelY[unit]<350)
                                          posZ[0]=posZ[unit]+850;
                                      else
                                          posZ[0]=posZ[unit]+300;
                                  }
                                  else
                                  {
                                      posZ[0]=posZ[unit]+500;
                                  }
                              }
                              else
                              {
                                  posZ[0]=posZ[unit]+900;
                              }
                              // A carried ball has no velocity of its own.
                              if(restartType==0)
                                  attachBall(unit);
                              velX[0]=0;
                              velZ[0]=0;
                              velY[0]=0;
                              absVelX[0]=0;
                              absVelZ[0]=0;
                              absVelY[0]=0;
                          }
                          else if(!deflected)
                          {
                              // Dribbling: a moving unit pushes the ball ahead at half its own
                              // speed, loses 1/16 of its speed, and pops a grounded ball up with
                              // velZ 1000.
                              if(restartType==0&state[unit]!=STATE_IDLE)
                              {
                                  attachBall(unit);
                                  velX[0]=velX[unit]>>1;
                                  velY[0]=velY[unit]>>1;
                                  absVelX[0]=ManagerCanvas.abs(velX[0]);
                                  absVelY[0]=ManagerCanvas.abs(velY[0]);
                              }
                              velX[unit]-=velX[unit]>>4;
                              velY[unit]-=velY[unit]>>4;
                              if(posZ[0]<=0&&(absVelX[unit]>50|absVelY[unit]>50))
                                  velZ[0]=1000;
                          }
                          // lastAction[0] is cleared, so a pass receiver's privileges end with any
                          // touch.
                          lastAction[0]=0;
                          attackedThisFrame=true;
                          // The taker picks up the restart. stopped lets the message count down,
                          // except for a goal kick.
                          if(restartType!=0)
                          {
                              bookedUnit=0;
                              if(!isGoalKick)
                                  stopped=true;
                              if(canvasHelper.controlSlot[side]==-1|messageTimer>0)
                                  placeTaker(unit,side);
                              else
                                  orbitUnit(unit,side);
                          }
                      }
                      // True for any human side. It re-links control, allowing the keeper only in
                      // open play.
                      if(canvasHelper.controlSlot[side]==-2|canvasHelper.controlSlot[side]!=-1)
                          linkTarget(side,restartType==0);
                      targetIndex[0]=(short)unit;
                      grabbedUnit[0]=(short)unit;
                      // The keeper counts as lastActor only after holding the ball for more
                      // than five frames.
                      if(unitType[unit]!=keeperType|grabbedUnit[unit]>5)
                          lastActor=unit;
                      // idleTicks restarts, since the ball has been touched.
                      idleTicks=0;
                      return;
                  }
              }
          }
          else
          {
              // The cooldown counts down one per update.
              cooldown[unit]--;
          }
      }
  }

  public final void orbitUnit(int unit, int idx)
  {
      if(isPenalty)
      {
          // In isPenalty the heading sways around sides*90 by a fifth of a sine of spinCounter.
          // Otherwise input turns it 4 per spin unit, wrapped to 0..359.
          heading[unit]=canvasHelper.sides[idx]*90+canvasHelper.cosDeg(spinCounter)/5;
          spinCounter+=15;
      }
      else
      {
          heading[unit]+=spinX[unit]*4;
          heading[unit]+=spinY[unit]*4;
          heading[unit]=ManagerCanvas.mod(heading[unit],360);
      }
      spinX[unit]=0;
      spinY[unit]=0;
      // The aim point lies along the heading at 8 times sinDeg/cosDeg beyond the ball, and the
      // taker stands opposite at half those values. Turning the heading walks the taker around the
      // ball.
      aimX[unit]=posX[0]+(canvasHelper.sinDeg(heading[unit])<<3);
      aimY[unit]=posY[0]+(canvasHelper.cosDeg(heading[unit])<<3);
      posX[unit]=posX[0]-(canvasHelper.sinDeg(heading[unit])>>1);
      posY[unit]=posY[0]-(canvasHelper.cosDeg(heading[unit])>>1);
  }

  public final int aimAngle(int unit)
  {
      int dy=aimY[unit]-posY[0];
      int dx=aimX[unit]-posX[0];
      // The direction is scaled to length 128 before findAngle.
      int len=ManagerCanvas.isqrt((long)(dy*dy+dx*dx));
      if(len!=0)
          return canvasHelper.findAngle((dy<<7)/len,(dx<<7)/len);
      return 0;
  }

  /**
   * Sets up a restart taker. It stands by the ball according to the restart kind, finds a pass
   * target, aims at the goal centre in a penalty, at x 5250 toward restartType's end when there is
   * no teammate, or else at the teammate, and then faces that aim as in orbitUnit.
   */
  public final void placeTaker(int unit, int idx)
  {
      posX[unit]=posX[0]-(ManagerCanvas.sign(canvasHelper.sides[idx])<<6);
      if(isCorner)
      {
          posX[unit]=posX[0]+(ManagerCanvas.sign(posX[0])<<6);
          posY[unit]=posY[0]+(ManagerCanvas.sign(posY[0])<<6);
          aimX[unit]=(trackHalfLen-sixteenthWidth)*ManagerCanvas.sign(posY[0]);
          aimY[unit]=0;
      }
      else if(isFreeKick)
      {
          posY[unit]=posY[0];
          aimX[unit]=trackHalfLen*ManagerCanvas.sign(canvasHelper.sides[idx]);
          aimY[unit]=posY[0];
      }
      else if(isPenalty)
      {
          posY[unit]=posY[0];
          aimX[unit]=trackHalfLen*ManagerCanvas.sign(posY[0]);
          aimY[unit]=posY[0]+(canvasHelper.randomInt(11)-5<<7);
      }
      else if(isThrowIn)
      {
          posY[unit]=posY[0]+(ManagerCanvas.sign(posY[0])<<6);
          aimX[unit]=trackHalfLen*ManagerCanvas.sign(canvasHelper.sides[idx]);
          aimY[unit]=0;
      }
      // Facing is set toward the ball before findNeighbors, so forwardOnly searches in that
      // direction.
      stepX[unit]=ManagerCanvas.sign(posX[0]-posX[unit]);
      stepY[unit]=ManagerCanvas.sign(posY[0]-posY[unit]);
      spinCounter=0;
      findNeighbors(unit,idx,true,true);
      passTarget[unit]=(short)pickTarget(unit,sideOf[unit],canvasHelper.controlSlot[sideOf[unit]]<0,true);
      if(isPenalty)
      {
          aimX[unit]=trackHalfLen*ManagerCanvas.sign(posX[0]);
          aimY[unit]=0;
      }
      else if(passTarget[unit]==0)
      {
          aimX[unit]=(trackHalfLen-(sixteenthWidth<<1))*ManagerCanvas.sign(restartType);
          aimY[unit]=0;
      }
      else
      {
          aimX[unit]=posX[passTarget[unit]];
          aimY[unit]=posY[passTarget[unit]];
      }
      // The heading comes from the chosen aim, then the aim and stand point are rebuilt from it.
      heading[unit]=aimAngle(unit);
      aimX[unit]=posX[0]+(canvasHelper.sinDeg(heading[unit])<<3);
      aimY[unit]=posY[0]+(canvasHelper.cosDeg(heading[unit])<<3);
      posX[unit]=posX[0]-(canvasHelper.sinDeg(heading[unit])>>1);
      posY[unit]=posY[0]-(canvasHelper.cosDeg(heading[unit])>>1);
      if(holdTimer[0]==unit)
          setState(unit,STATE_GRAB);
      else
          setState(unit,STATE_IDLE);
      velX[unit]=0;
      velY[unit]=0;
      stepX[unit]=ManagerCanvas.sign(posX[0]-posX[unit]);
      stepY[unit]=ManagerCanvas.sign(posY[0]-posY[unit]);
      spinX[unit]=0;
      spinY[unit]=0;
  }

  public final void drawTrajectory(int x0, int y0, int x1, int y1)
  {
      canvasHelper.g.setColor(255,200,0);
      // Both ends are projected on the ground at depth y+11000 and joined with stroke style 1,
      // which MIDP Graphics defines as dotted, before returning to solid.
      canvasHelper.project3D(x0,cameraZ,y0+trackDepth+halfWidth);
      int i=canvasHelper.projX;
      int j=canvasHelper.projY;
      canvasHelper.project3D(x1,cameraZ,y1+trackDepth+halfWidth);
      canvasHelper.g.setStrokeStyle(1);
      canvasHelper.g.drawLine(i,j,canvasHelper.projX,canvasHelper.projY);
      canvasHelper.g.setStrokeStyle(0);
  }

  public final void refreshControl(int side)
  {
      // A human side re-links when its unit is no longer clickable or is not the side's nearest to
      // the ball. In a penalty the keeper is excluded.
      if(canvasHelper.controlSlot[side]>-1&&(!clickable[canvasHelper.controlSlot[side]]|canvasHelper.controlSlot[side]!=canvasHelper.nearestIdx[side][1]))
          linkTarget(side,!isPenalty);
  }

  public final void updateBall(int i, int unused)
  {
      // Swerve: from the 4th to the 9th loose frame, the last toucher's held spin bends the ball
      // by 256 per frame across its main direction. A ball travelling mostly along y gains ±256 on
      // velX.
      if(idleTicks>3&&idleTicks<10)
      {
          if(absVelY[i]>absVelX[i])
              velX[i]+=ManagerCanvas.sign(spinX[targetIndex[i]])<<8;
          else
              velY[i]+=ManagerCanvas.sign(spinY[targetIndex[i]])<<8;
      }
      refreshControl(0);
      refreshControl(1);
      updatePhysics(i);
  }

  public final void updatePhysics(int i)
  {
      // On screen a step moves 1/16 of the velocity, and off screen, where updates come every
      // sixth frame, it moves 1/4.
      int shift=2;
      if(onScreen[i])
          shift=4;
      posX[i]+=velX[i]>>shift;
      posZ[i]+=velZ[i]>>shift;
      posY[i]+=velY[i]>>shift;
      if(stunTimer[i]>0)
          stunTimer[i]--;
      // On the ground: horizontal speed roughly halves each update unless sliding, and a fall
      // rebounds at half speed. Speeds under 64, and vertical speeds under 512, are zeroed.
      if(posZ[i]<=0)
      {
          if(i==0)
          {
              spinX[i]=0;
              spinY[i]=0;
          }
          posZ[i]=0;
          if(stunTimer[i]<1)
          {
              // A ground pass at 1156 slows to 577, 288, 143, 71, then 35, which stops it.
              velX[i]-=(velX[i]>>1)+ManagerCanvas.sign(velX[i]);
              velY[i]-=(velY[i]>>1)+ManagerCanvas.sign(velY[i]);
          }
          velZ[i]=-(velZ[i]>>1);
          absVelX[i]=ManagerCanvas.abs(velX[i]);
          absVelZ[i]=ManagerCanvas.abs(velZ[i]);
          absVelY[i]=ManagerCanvas.abs(velY[i]);
          if(absVelX[i]<64)
          {
              velX[i]=0;
              absVelX[i]=0;
          }
          if(absVelY[i]<64)
          {
              velY[i]=0;
              absVelY[i]=0;
          }
          if(absVelZ[i]<512)
          {
              velZ[i]=0;
              absVelZ[i]=0;
          }
      }
      else
      {
          // In the air, gravity takes 512 per update. A ball kicked up at 1350 on screen rises to
          // 156, lands on the seventh update and rebounds at 861.
          velZ[i]-=512;
          absVelZ[i]=ManagerCanvas.abs(velZ[i]);
      }
      // onScreen is the 1800 × 2650 box around the camera, which also picks next update's step
      // size.
      onScreen[i]=ManagerCanvas.abs(posX[i]-cameraX)<1800&ManagerCanvas.abs(posY[i]-cameraY)<2650;
  }

  /**
   * Picks each unit's animation from its state, settles landings into STATE_RECOVER, projects the
   * unit and sets visible and clickable. It also draws markers, the substitution and card cues and
   * the sprite, and advances the frame counter.
   */
  public final void drawUnit(int i, int side)
  {
      int step=0;
      // A kick uses a turn set by its x direction when moving mostly along x, and a side step
      // otherwise. It advances 150 per tick.
      if(state[i]==STATE_KICK)
      {
          if(absVelX[i]>=absVelY[i])
          {
              if(stepX[i]>=0)
                  currentAnim=animTurnLeftFast;
              else if(stepX[i]<0)
                  currentAnim=animTurnRightFast;
          }
          else
          {
              currentAnim=animSideStep;
          }
          step+=150;
      }
      else if(state[i]==STATE_GRAB)
      {
          // A unit holding the ball in its hands freezes on frame 0, facing the ball.
          frameIndex[i]=0;
          frameAccum[i]=0;
          stepX[i]=ManagerCanvas.sign(deltaX[i]);
          stepY[i]=ManagerCanvas.sign(deltaY[i]);
          currentAnim=animTaunt;
      }
      else if(state[i]==STATE_RECOVER)
      {
          animOffset[i]=0;
          velZ[i]=0;
          if(velX[i]>=0)
              currentAnim=animRunForward;
          if(velX[i]<0)
              currentAnim=animRunBack;
          step+=200;
      }
      else if(state[i]==STATE_LEFT)
      {
          currentAnim=animWalk;
          animOffset[i]=0;
          // STATE_LEFT shows its two frames by rising or falling, mirrored by attack direction,
          // and lands into STATE_RECOVER below height 5.
          if(canvasHelper.sides[side]>0)
          {
              if(velZ[i]>0)
                  frameIndex[i]=0;
              else
                  frameIndex[i]=1;
          }
          else if(velZ[i]>0)
          {
              frameIndex[i]=1;
          }
          else
          {
              frameIndex[i]=0;
          }
          if(posZ[i]<5)
          {
              posZ[i]=0;
              velX[i]=0;
              velZ[i]=0;
              velY[i]=0;
              setState(i,STATE_RECOVER);
          }
          step=0;
          frameAccum[i]=0;
      }
      else if(state[i]==STATE_RIGHT)
      {
          animOffset[i]=0;
          // STATE_RIGHT picks its set by attack direction and its frame by rising or falling.
          if(canvasHelper.sides[side]==1)
              currentAnim=animPunch;
          else
              currentAnim=animKick;
          if(velZ[i]>0)
              frameIndex[i]=0;
          else
              frameIndex[i]=1;
          if(posZ[i]<5)
          {
              posZ[i]=0;
              velX[i]=0;
              velZ[i]=0;
              velY[i]=0;
              setState(i,STATE_RECOVER);
          }
          step=0;
          frameAccum[i]=0;
      }
      else if(state[i]==STATE_CELEBRATE)
      {
          animOffset[i]=0;
          currentAnim=animGuard;
          if(posZ[i]<5)
          {
              posZ[i]=0;
              velX[i]=0;
              velY[i]=0;
              setState(i,STATE_RECOVER);
          }
          step=0;
          frameAccum[i]=0;
      }
      else if(state[i]==STATE_DIVE)
      {
          // A diving keeper is kept 32 inside the goal line, and its set follows its x direction.
          if(ManagerCanvas.abs(posX[i])>trackHalfLen-32)
              posX[i]=(trackHalfLen-32)*ManagerCanvas.sign(posX[i]);
          animOffset[i]=0;
          if(velY[i]>>8>0)
          {
              if(velX[i]>0)
                  currentAnim=animLeftTurn;
              else
                  currentAnim=animRightTurn;
          }
          else if(velY[i]>>8<0)
          {
              if(velX[i]>0)
                  currentAnim=animLeftTurn;
              else
                  currentAnim=animRightTurn;
          }
          else
          {
              animOffset[i]=0;
              currentAnim=animGuard;
          }
          if(posZ[i]<5)
          {
              posZ[i]=0;
              velX[i]=0;
              velZ[i]=0;
              velY[i]=0;
              setState(i,STATE_RECOVER);
          }
          step=0;
          frameIndex[i]=0;
          frameAccum[i]=0;
      }
      else if(state[i]==STATE_TACKLE)
      {
          // A sliding unit picks its frame by slide direction and recovers once its speeds sum
          // under 200.
          if(absVelY[i]>>1>absVelX[i])
          {
              if(velY[i]>0)
                  currentAnim=animFlinch;
              else
                  currentAnim=animHurt;
          }
          else if(velX[i]>0)
          {
              currentAnim=animHurt;
          }
          else
          {
              currentAnim=animFlinch;
          }
          if(absVelX[i]+absVelY[i]<200)
          {
              posZ[i]=0;
              velZ[i]=0;
              setState(i,STATE_RECOVER);
          }
          step=0;
          frameIndex[i]=0;
          frameAccum[i]=0;
      }
      else if(state[i]==STATE_MOVE)
      {
          // Running picks a set by the dominant axis, and the step grows with speed: 800 gives
          // 240, nearly a frame per tick.
          if(absVelX[i]!=0|absVelY[i]!=0)
          {
              stepX[i]=0;
              stepY[i]=0;
              if(absVelX[i]>absVelY[i])
              {
                  stepX[i]=ManagerCanvas.sign(spinX[i]);
                  if(spinX[i]>0)
                      currentAnim=animSlideLeft;
                  else
                      currentAnim=animSlideRight;
                  step=(absVelX[i]>>2)+40;
              }
              else
              {
                  stepY[i]=ManagerCanvas.sign(spinY[i]);
                  if(spinY[i]>0)
                      currentAnim=animCrouch;
                  else
                      currentAnim=animCrouch;
                  step=(absVelY[i]>>2)+40;
                  // This writes the shared animCrouch object, so the three-frame cycle applies to
                  // every unit using it until initCurves rebuilds the sets at the next playMatch.
                  if(injured[i]==1)
                      currentAnim.frameCount=3;
              }
          }
          else
          {
              setState(i,STATE_IDLE);
          }
      }
      else if(state[i]==STATE_IDLE)
      {
          frameIndex[i]=0;
          frameAccum[i]=0;
          stepX[i]=0;
          stepY[i]=0;
          // An idle unit faces the ball through deltaX/deltaY. The keeper uses its own sets.
          if(ManagerCanvas.abs(deltaX[i])>=ManagerCanvas.abs(deltaY[i]))
          {
              stepX[i]=ManagerCanvas.sign(deltaX[i]);
              if(stepX[i]>0)
              {
                  if(unitType[i]==keeperType)
                      currentAnim=animFallRight;
                  else
                      currentAnim=animRunForward;
              }
              else if(unitType[i]==keeperType)
              {
                  currentAnim=animStandLeft;
              }
              else
              {
                  currentAnim=animRunBack;
              }
          }
          else
          {
              stepY[i]=ManagerCanvas.sign(deltaY[i]);
              if(stepY[i]>0)
              {
                  if(unitType[i]==keeperType)
                      currentAnim=animStandRight;
                  else
                      currentAnim=animFallLeft;
              }
              else if(unitType[i]==keeperType)
              {
                  currentAnim=animStandRight;
              }
              else
              {
                  currentAnim=animFallLeft;
              }
          }
      }
      else if(state[i]==STATE_HOLD)
      {
          // A keeper holding in its box stays still, facing its attack direction.
          velX[i]=0;
          velY[i]=0;
          stepX[i]=canvasHelper.sides[side];
          stepY[i]=0;
          if(stepX[i]>0)
              currentAnim=animFallRight;
          else
              currentAnim=animStandLeft;
          step=128;
      }
      else if(state[i]==STATE_BALL)
      {
          // The ball animates only when moving, faster at higher speed.
          currentAnim=animIdle;
          if(absVelX[i]+absVelY[i]>>3!=0)
          {
              if(absVelX[i]>absVelY[i])
                  step=(absVelX[i]>>4)+50;
              else
                  step=(absVelY[i]>>4)+50;
          }
      }
      // Guards against an index left over from a longer set.
      if(frameIndex[i]>currentAnim.frameCount-1)
          frameIndex[i]=0;
      // Units are projected at depth posY+centreDepth, so y -3000..3000 maps to 8000..14000.
      canvasHelper.project3D(posX[i],cameraZ,posY[i]+centreDepth);
      screenX[i]=canvasHelper.projX;
      screenY[i]=canvasHelper.projY;
      visible[i]=false;
      clickable[i]=false;
      // visible allows a margin around the screen, and clickable is a tighter box inside it.
      if(screenX[i]>-15&&screenX[i]<canvasHelper.screenWidth+15&&screenY[i]>-5&&screenY[i]<canvasHelper.screenHeight+25)
      {
          visible[i]=true;
          if(screenX[i]>-5&&screenX[i]<canvasHelper.screenWidth-5&&screenY[i]>0&&screenY[i]<canvasHelper.screenHeight-10)
              clickable[i]=true;
      }
      if(visible[i])
      {
          canvasHelper.g.setColor(25,80,25);
          canvasHelper.drawPrimitive(2,screenX[i]-3,screenY[i]-1,6,1);
          if(i!=0)
          {
              if(injured[i]==1)
              {
                  canvasHelper.drawCursor(screenX[i],screenY[i]-20);
                  // the computer side substitutes an injured player automatically
                  if(canvasHelper.controlSlot[side]==-1&&canvasHelper.setPieces[side][2]<3&&canvasHelper.setPieces[side][1]==0)
                  {
                      // Records the injured unit's squad position, then scans bench positions
                      // 12..23 for an eligible player. It takes the first one found, and prefers
                      // one whose position string matches; j = 22 ends the scan.
                      canvasHelper.setPieces[side][0]=slotIndex[i];
                      canvasHelper.setPieces[side][1]=11;
                      canvasHelper.setPieces[side][2]++;
                      for(int j=11;j<=22;j++)
                      {
                          if(j!=i&&canvasHelper.playerRed[side][j]<=0&&!canvasHelper.playerSuspended[side][j]&&!canvasHelper.playerInjured[side][j])
                          {
                              if(canvasHelper.setPieces[side][1]==11)
                                  canvasHelper.setPieces[side][1]=j+1;
                              if(canvasHelper.playerPositions[side][j].compareTo(unitName[i])==0)
                              {
                                  canvasHelper.setPieces[side][1]=j+1;
                                  j=22;
                              }
                          }
                      }
                  }
              }
              // The shirt number floats over a booked or sent-off unit.
              if(i==bookedUnit|i==sentOffUnit)
              {
                  canvasHelper.g.setColor(canvasHelper.color);
                  canvasHelper.drawText(screenX[i],screenY[i]-20,(new StringBuffer()).append("").append(displayNumber[i]).toString(),0);
              }
              // The positions of drawn units are clamped to x ±7500 and y ±3750.
              if(ManagerCanvas.abs(posX[i])>trackHalfLen+quarterWidth)
                  posX[i]=(trackHalfLen+quarterWidth)*ManagerCanvas.sign(posX[i]);
              if(ManagerCanvas.abs(posY[i])>halfWidth+eighthWidth)
                  posY[i]=(halfWidth+eighthWidth)*ManagerCanvas.sign(posY[i]);
              // In a penalty at its end, the human side's keeper gets the control marker too.
              boolean penaltyView=false;
              if(canvasHelper.controlSlot[side]!=-1&&isPenalty&ManagerCanvas.sign(posX[0])==-canvasHelper.sides[side])
                  penaltyView=true;
              if(i==canvasHelper.controlSlot[side]|penaltyView)
              {
                  evaluateTarget(i,side);
                  // Marker colours: green for the holder, blue when an aerial action is offered,
                  // red when a tackle is offered, yellow otherwise.
                  if(grabbedUnit[0]==i)
                      canvasHelper.g.setColor(0,200,0);
                  else if(wantMove[i]|wantAttack[i])
                      canvasHelper.g.setColor(0,0,255);
                  else if(wantRetreat[i])
                      canvasHelper.g.setColor(200,0,0);
                  else
                      canvasHelper.g.setColor(200,170,0);
                  canvasHelper.drawRoundShape(3,canvasHelper.projX-5,canvasHelper.projY-3,10,6,8,8);
                  // The pass target's number is drawn, clamped 4 to 16 pixels inside the screen
                  // edges, with an edge arrow when clamped.
                  if(grabbedUnit[0]==i&&passTarget[i]!=0)
                  {
                      canvasHelper.project3D(posX[passTarget[i]],cameraZ,posY[passTarget[i]]+centreDepth);
                      screenX[passTarget[i]]=canvasHelper.projX;
                      screenY[passTarget[i]]=canvasHelper.projY;
                      if(canvasHelper.projX>canvasHelper.screenWidth-4)
                          canvasHelper.projX=canvasHelper.screenWidth-4;
                      if(canvasHelper.projX<4)
                          canvasHelper.projX=4;
                      if(canvasHelper.projY>canvasHelper.screenHeight-16)
                          canvasHelper.projY=canvasHelper.screenHeight-16;
                      if(canvasHelper.projY<16)
                          canvasHelper.projY=16;
                      canvasHelper.g.setColor(canvasHelper.color);
                      if(visible[passTarget[i]])
                      {
                          canvasHelper.setFontSize(64,1,8);
                          canvasHelper.drawText(canvasHelper.projX,canvasHelper.projY-20,(new StringBuffer()).append("").append(displayNumber[passTarget[i]]).toString(),0);
                          canvasHelper.g.setColor(0,255,0);
                          if(canvasHelper.projX==canvasHelper.screenWidth-4)
                              canvasHelper.drawCrossVertical(canvasHelper.projX,canvasHelper.projY,1);
                          else if(canvasHelper.projX==4)
                              canvasHelper.drawCrossVertical(canvasHelper.projX,canvasHelper.projY,-1);
                          else if(canvasHelper.projY==canvasHelper.screenHeight-16)
                              canvasHelper.drawCross(canvasHelper.projX,canvasHelper.projY,1);
                          else if(canvasHelper.projY==16)
                              canvasHelper.drawCross(canvasHelper.projX,canvasHelper.projY,-1);
                          else
                              canvasHelper.drawPrimitive(1,canvasHelper.projX-5,canvasHelper.projY-3,10,6);
                      }
                  }
                  // The human restart taker sees a line from the ball to its aim.
                  if(leader[0]==i&&!isKickoff)
                      drawTrajectory(posX[0],posY[0],aimX[i],aimY[i]);
              }
          }
          if(i==0)
          {
              // Height lifts the sprite by posZ>>6 pixels: height 1024 is 16 pixels.
              canvasHelper.drawSprite(46,currentAnim.frames[frameIndex[i]],screenX[i],screenY[i]+animOffset[i]-(posZ[i]>>6),false);
          }
          else
          {
              if(unitType[i]==keeperType)
                  canvasHelper.g.setColor(250,200,25);
              else
                  canvasHelper.g.setColor(canvasHelper.kitPrimary[sideOf[i]]);
              canvasHelper.drawSprite(50,currentAnim.frames[frameIndex[i]],screenX[i],screenY[i]+animOffset[i]-(posZ[i]>>6),true);
          }
          frameAccum[i]+=step;
          // frameAccum is in 1/256 of an animation frame, so step 150 advances about one frame
          // every second tick. Finishing a cycle ends a one-shot animation by dropping the unit to
          // STATE_IDLE. Only STATE_BALL (the ball) loops. A STATE_MOVE unit keeps its remainder
          // so the walk cycle does not restart from zero.
          if(frameAccum[i]>256)
          {
              frameAccum[i]-=256;
              frameIndex[i]++;
              if(frameIndex[i]>currentAnim.frameCount-1)
              {
                  frameIndex[i]=0;
                  if(state[i]!=STATE_BALL)
                  {
                      animOffset[i]=0;
                      frameIndex[i]=0;
                      if(state[i]!=STATE_MOVE)
                          frameAccum[i]=0;
                      state[i]=STATE_IDLE;
                  }
              }
          }
      }
  }

  public final void drawGoalNet(int side)
  {
      canvasHelper.g.setColor(canvasHelper.color);
      canvasHelper.drawPrimitive(2,polyX[14],polyY[14]-20,2,24);
      // labelX holds a doubled x, so adding half the gap each step moves a quarter. The four net
      // images sit at 0, 1/4, 1/2 and 3/4 of the way from point 14 to point 13.
      labelX=polyX[14]<<1;
      fieldLeft=polyX[13]-polyX[14]>>1;
      fieldTop=polyY[13]-polyY[14]>>2;
      labelY=polyY[14]-24;
      for(int i=1;i<5;i++)
      {
          if(side==0)
              canvasHelper.drawImage(43,labelX>>1,labelY,canvasHelper.anchorDefault);
          else
              canvasHelper.drawImage(43,labelX>>1,labelY,canvasHelper.anchorRight);
          labelX+=fieldLeft;
          labelY+=fieldTop;
      }
      // Posts and crossbar are mirrored for the goal at the negative end.
      if(side==0)
      {
          canvasHelper.drawImage(43,polyX[13],polyY[13]-23,canvasHelper.anchorDefault);
          canvasHelper.drawImage(43,polyX[13],polyY[13]-13,canvasHelper.anchorDefault);
          canvasHelper.drawPrimitive(2,polyX[13],polyY[13]-24,24,1);
          return;
      }
      canvasHelper.drawImage(43,polyX[13],polyY[13]-23,canvasHelper.anchorRight);
      canvasHelper.drawImage(43,polyX[13],polyY[13]-13,canvasHelper.anchorRight);
      canvasHelper.drawPrimitive(2,polyX[13]-24,polyY[13]-24,24,1);
  }

  /**
   * Draws the pitch for the current camera: scrolling grass tiles, the goal line, box lines,
   * corner markers and box arc at the end the camera is on, and then the touchlines, halfway line,
   * centre circle and spots.
   */
  public final void drawPitch()
  {
      canvasHelper.g.setColor(230,255,230);
      // With cameraZ at -25000 this is -286 plus cameraY>>5.
      canvasHelper.originY=(cameraZ>>7)+(cameraY>>5)-90;
      canvasHelper.cameraX=cameraX;
      canvasHelper.project3D(-trackHalfLen,cameraZ,trackHalfLen+trackDepth+500);
      canvasHelper.project3D(0,cameraZ,trackDepth+halfWidth);
      polyX[0]=canvasHelper.projX;
      polyY[0]=canvasHelper.projY;
      canvasHelper.project3D(-trackHalfLen,cameraZ,trackDepth+trackHalfLen);
      polyX[1]=canvasHelper.projX;
      polyY[1]=canvasHelper.projY;
      // Tiles scroll 1 pixel per 16 of camera x. The first column starts one tile width left of
      // screen, and rows start 64 above the far touchline's projected corner.
      tileX=ManagerCanvas.mod(-(cameraX>>4),canvasHelper.imageWidth(11))-(canvasHelper.imageWidth(11)<<1);
      int right=canvasHelper.screenWidth-canvasHelper.imageWidth(11);
      int bottom=canvasHelper.screenHeight;
      while(tileX<right)
      {
          tileY=canvasHelper.projY-64;
          tileX+=canvasHelper.imageWidth(11);
          while(tileY<bottom)
          {
              if(tileY>-canvasHelper.imageHeight(11))
                  canvasHelper.drawImage(11,tileX,tileY,canvasHelper.anchorDefault);
              tileY+=canvasHelper.imageHeight(11);
          }
      }
      canvasHelper.project3D(trackHalfLen,cameraZ,trackDepth+trackHalfLen);
      polyX[2]=canvasHelper.projX;
      polyY[2]=canvasHelper.projY;
      // Points 1 to 4 are the pitch corners: 1 and 2 at y +3000 (depth 14000), 3 and 4 at y -3000
      // (depth 8000).
      canvasHelper.project3D(-trackHalfLen,cameraZ,trackDepth);
      polyX[3]=canvasHelper.projX;
      polyY[3]=canvasHelper.projY;
      canvasHelper.project3D(trackHalfLen,cameraZ,trackDepth);
      polyX[4]=canvasHelper.projX;
      polyY[4]=canvasHelper.projY;
      canvasHelper.saveClip();
      // Only the end the camera is on gets detail: points 5 to 8 are the big box, 2250 deep and
      // 3000 wide, and points 9 to 14 the small box, 750 deep and 1500 wide.
      if(cameraX>0)
      {
          canvasHelper.drawPrimitive(0,polyX[2],polyY[2],polyX[4],polyY[4]);
          canvasHelper.project3D(trackHalfLen,cameraZ,horizonY);
          polyX[5]=canvasHelper.projX;
          polyY[5]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen-quarterWidth-eighthWidth,cameraZ,horizonY);
          polyX[6]=canvasHelper.projX;
          polyY[6]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen,cameraZ,horizonX);
          polyX[7]=canvasHelper.projX;
          polyY[7]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen-quarterWidth-eighthWidth,cameraZ,horizonX);
          polyX[8]=canvasHelper.projX;
          polyY[8]=canvasHelper.projY;
          // Markers at the two corner points are drawn only when the camera is more than 3000
          // toward that end.
          if(cameraX>halfWidth)
          {
              canvasHelper.g.setColor(255,200,0);
              canvasHelper.drawPrimitive(2,polyX[2],polyY[2]-9,3,2);
              canvasHelper.drawPrimitive(2,polyX[4],polyY[4]-9,3,2);
              canvasHelper.g.setColor(200,200,200);
              canvasHelper.drawPrimitive(2,polyX[2],polyY[2]-10,1,10);
              canvasHelper.drawPrimitive(2,polyX[4],polyY[4]-10,1,10);
              canvasHelper.g.setColor(canvasHelper.color);
          }
          canvasHelper.project3D(trackHalfLen-quarterWidth-eighthWidth,cameraZ,horizonY+eighthWidth);
          polyX[9]=canvasHelper.projX;
          polyY[9]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen-quarterWidth-eighthWidth,cameraZ,horizonX-eighthWidth);
          polyX[10]=canvasHelper.projX;
          polyY[10]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen-eighthWidth,cameraZ,horizonY+eighthWidth);
          polyX[11]=canvasHelper.projX;
          polyY[11]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen-eighthWidth,cameraZ,horizonX-eighthWidth);
          polyX[12]=canvasHelper.projX;
          polyY[12]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen,cameraZ,horizonY+eighthWidth);
          polyX[13]=canvasHelper.projX;
          polyY[13]=canvasHelper.projY;
          canvasHelper.project3D(trackHalfLen,cameraZ,horizonX-eighthWidth);
          polyX[14]=canvasHelper.projX;
          polyY[14]=canvasHelper.projY;
          // Point 15 is the penalty spot, 1687 in from the goal line at y 0.
          canvasHelper.project3D(trackHalfLen-quarterWidth-(sixteenthWidth>>1),cameraZ,trackDepth+halfWidth);
          polyX[15]=canvasHelper.projX;
          polyY[15]=canvasHelper.projY;
          // Two clips keep only the part of the arc around the spot that lies outside the big
          // box's front line.
          canvasHelper.g.setClip(0,polyY[0],polyX[9],canvasHelper.screenHeight-polyY[0]);
          canvasHelper.g.drawArc(polyX[15]-40,polyY[0]-20,80,40,0,360);
          canvasHelper.g.setClip(0,0,polyX[10],polyY[0]);
          canvasHelper.g.drawArc(polyX[15]-40,polyY[0]-20,80,40,0,360);
      }
      else
      {
          canvasHelper.drawPrimitive(0,polyX[1],polyY[1],polyX[3],polyY[3]);
          canvasHelper.project3D(-trackHalfLen,cameraZ,horizonY);
          polyX[5]=canvasHelper.projX;
          polyY[5]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+quarterWidth+eighthWidth,cameraZ,horizonY);
          polyX[6]=canvasHelper.projX;
          polyY[6]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen,cameraZ,horizonX);
          polyX[7]=canvasHelper.projX;
          polyY[7]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+quarterWidth+eighthWidth,cameraZ,horizonX);
          polyX[8]=canvasHelper.projX;
          polyY[8]=canvasHelper.projY;
          if(cameraX<-halfWidth)
          {
              canvasHelper.g.setColor(255,200,0);
              canvasHelper.drawPrimitive(2,polyX[1],polyY[1]-9,3,2);
              canvasHelper.drawPrimitive(2,polyX[3],polyY[3]-9,3,2);
              canvasHelper.g.setColor(200,200,200);
              canvasHelper.drawPrimitive(2,polyX[1],polyY[1]-10,1,10);
              canvasHelper.drawPrimitive(2,polyX[3],polyY[3]-10,1,10);
              canvasHelper.g.setColor(canvasHelper.color);
          }
          canvasHelper.project3D(-trackHalfLen+quarterWidth+eighthWidth,cameraZ,horizonY+eighthWidth);
          polyX[9]=canvasHelper.projX;
          polyY[9]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+quarterWidth+eighthWidth,cameraZ,horizonX-eighthWidth);
          polyX[10]=canvasHelper.projX;
          polyY[10]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+eighthWidth,cameraZ,horizonY+eighthWidth);
          polyX[11]=canvasHelper.projX;
          polyY[11]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+eighthWidth,cameraZ,horizonX-eighthWidth);
          polyX[12]=canvasHelper.projX;
          polyY[12]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen,cameraZ,horizonY+eighthWidth);
          polyX[13]=canvasHelper.projX;
          polyY[13]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen,cameraZ,horizonX-eighthWidth);
          polyX[14]=canvasHelper.projX;
          polyY[14]=canvasHelper.projY;
          canvasHelper.project3D(-trackHalfLen+quarterWidth+(sixteenthWidth>>1),cameraZ,trackDepth+halfWidth);
          polyX[15]=canvasHelper.projX;
          polyY[15]=canvasHelper.projY;
          canvasHelper.g.setClip(polyX[9],polyY[0],canvasHelper.screenWidth-polyX[9],canvasHelper.screenHeight-polyY[0]);
          canvasHelper.g.drawArc(polyX[15]-40,polyY[0]-20,80,40,0,360);
          canvasHelper.g.setClip(polyX[10],0,canvasHelper.screenWidth-polyX[10],polyY[0]);
          canvasHelper.g.drawArc(polyX[15]-40,polyY[0]-20,80,40,0,360);
      }
      canvasHelper.restoreClip();
      // Lines shared by both ends: the small box, the big box, both touchlines, the halfway line
      // through the touchline midpoints and the centre circle.
      canvasHelper.drawPrimitive(0,polyX[11],polyY[11],polyX[13],polyY[13]);
      canvasHelper.drawPrimitive(0,polyX[12],polyY[12],polyX[14],polyY[14]);
      canvasHelper.drawPrimitive(0,polyX[11],polyY[11],polyX[12],polyY[12]);
      canvasHelper.drawPrimitive(0,polyX[5],polyY[5],polyX[6],polyY[6]);
      canvasHelper.drawPrimitive(0,polyX[7],polyY[7],polyX[8],polyY[8]);
      canvasHelper.drawPrimitive(0,polyX[6],polyY[6],polyX[8],polyY[8]);
      canvasHelper.drawPrimitive(0,polyX[1],polyY[1],polyX[2],polyY[2]);
      canvasHelper.drawPrimitive(0,polyX[3],polyY[3],polyX[4],polyY[4]);
      canvasHelper.drawPrimitive(0,polyX[1]+polyX[2]>>1,polyY[2],polyX[3]+polyX[4]>>1,polyY[4]);
      canvasHelper.g.drawArc(polyX[0]-40,polyY[0]-20,80,40,0,360);
      canvasHelper.g.setColor(200,255,200);
      canvasHelper.drawPrimitive(0,polyX[0]-2,polyY[0],polyX[0]+2,polyY[0]);
      canvasHelper.drawPrimitive(0,polyX[15]-2,polyY[15],polyX[15]+2,polyY[15]);
  }

  public final void reloadIfNeeded()
  {
      // Precedence gives (paused & drawPending) | needsReload. Match images are dropped
      // before the splash loads to keep peak memory down, and they are reloaded after the menu.
      if(canvasHelper.paused&drawPending|needsReload)
      {
          canvasHelper.images[1]=null;
          canvasHelper.images[11]=null;
          canvasHelper.images[50]=null;
          System.gc();
          canvasHelper.packedArchive=true;
          canvasHelper.readArchive("/pics/splash.act",canvasHelper.palette);
          canvasHelper.loadImage(1,"/pics/splash");
          canvasHelper.packedArchive=false;
          canvasHelper.loadImage(4,"/pics/bigball");
          runPauseMenu();
          canvasHelper.images[1]=null;
          System.gc();
          canvasHelper.buildKitPalette(canvasHelper.kitPrimary[0],canvasHelper.kitSecondary[0],canvasHelper.kitTertiary[0],canvasHelper.kitQuaternary[0]);
          canvasHelper.loadImage(50,"/pics/frames");
          canvasHelper.loadImage(11,"/pics/tex02");
          needsReload=false;
          canvasHelper.stopSound(1);
          canvasHelper.resetFrameTimer();
      }
      // Every drawn frame is flushed, whether or not the menu ran.
      canvasHelper.flushFrame();
  }

  public final void initProjection()
  {
      canvasHelper.setFontSize(0,1,8);
      // Projection constants for project3D. drawPitch replaces originY each frame.
      canvasHelper.originY=-(canvasHelper.screenHeight<<1);
      canvasHelper.focalX=5000;
      canvasHelper.focalY=1500;
      canvasHelper.depthScale=70;
      canvasHelper.depthOffset=8500;
  }

  /**
   * Runs the match menu in place by calling processState until finished, which handlePhase sets on
   * resume, or a quit.
   */
  public final void runPauseMenu()
  {
      boolean done=false;
      canvasHelper.screenMode="mame";
      finished=false;
      canvasHelper.resetFrameTimer();
      // Unit data is written back first so menu changes such as substitutions apply, and it is
      // read back afterwards.
      if(canvasHelper.inMatch)
          swapRecords(1);
      while(!done)
      {
          if(!canvasHelper.isSoundPlaying(1))
          {
              canvasHelper.stopSound(1);
              canvasHelper.playSound(1,100);
          }
          processState();
          if(finished|canvasHelper.needsRefresh)
              done=true;
      }
      if(canvasHelper.inMatch)
          swapRecords(-1);
      initProjection();
      // The user's tactic is reloaded, since menu screens may have changed it.
      canvasHelper.loadTactic(canvasHelper.formations[focusSide],focusSide,true);
  }

  public final void initUnit(int team, int unit, int side, int x, int y)
  {
      runSpeed[unit]=300;
      teamBias[unit]=(short)(50+side*100);
      slotIndex[unit]=(byte)(unit-team*11);
      // Rank equals slot, so order starts as a permutation of 0..22, and sortUnits only ever swaps
      // ranks.
      order[unit]=(byte)unit;
      posX[unit]=x;
      posZ[unit]=0;
      posY[unit]=y;
      velX[unit]=0;
      velZ[unit]=0;
      velY[unit]=0;
      state[unit]=STATE_IDLE;
      attacking[unit]=0;
      charge[unit]=0;
      sideOf[unit]=(short)team;
      alive[unit]=true;
  }

  /**
   * Counts live slots 1..11 of a side. bookFoul uses it to skip a second booking once a side is
   * down a player.
   */
  public final int countActive(int side)
  {
      int j=0;
      for(int k=1;k<12;k++)
      {
          if(alive[k+11*side])
              j++;
      }
      return j;
  }

  /**
   * Clears every player's action state to STATE_IDLE and clears charges, leaving the ball
   * untouched.
   */
  public final void resetStates()
  {
      for(int i=0;i<=1;i++)
      {
          for(int j=1;j<12;j++)
          {
              attacking[j+11*i]=0;
              charge[j+11*i]=0;
              lastAction[j+11*i]=0;
              passTarget[j+11*i]=0;
              setState(j+11*i,STATE_IDLE);
          }
      }
  }

  /**
   * Clears cards, the goal/injury record, suspensions and injuries in both squads at the start of
   * a match.
   */
  public final void clearRecords()
  {
      for(int i=0;i<=1;i++)
      {
          for(int j=1;j<canvasHelper.squadSize;j++)
          {
              canvasHelper.playerYellow[i][j]=0;
              canvasHelper.playerRed[i][j]=0;
              canvasHelper.playerGoals[i][j]=0;
              canvasHelper.playerSuspended[i][j]=false;
              canvasHelper.playerInjured[i][j]=false;
          }
      }
  }

  /**
   * Starts the restart held in pendingStoppage. It picks the taker, places the ball, registers the
   * taker in leader[0], moves the stoppage into restartType and starts a 30-frame message.
   */
  public final void beginRestart()
  {
      resetStates();
      canSpawn=true;
      int taker=0;
      // The restart goes to the side that did not touch the ball last.
      int side=1-sideOf[targetIndex[0]];
      holdTimer[0]=0;
      grabbedUnit[0]=0;
      if(ManagerCanvas.abs(pendingStoppage)==1)
      {
          // taker starts at 0 to force at least one pass. Each pass tries a random slot 2–8 of the
          // side, replaced by the side's second-nearest and then nearest non-keeper units from
          // findTargets, and repeats until the taker is alive.
          while(!alive[taker]|taker==0)
          {
              taker=2+side*11+canvasHelper.randomInt(7);
              if(canvasHelper.nearestIdx[side][2]!=0&&unitType[canvasHelper.nearestIdx[side][2]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][2];
              if(canvasHelper.nearestIdx[side][1]!=0&&unitType[canvasHelper.nearestIdx[side][1]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][1];
          }
          // The throw-in ball sits on the touchline at y ±2968, at the x where it went out.
          posX[0]=startX;
          posZ[0]=0;
          posY[0]=(halfWidth-32)*ManagerCanvas.sign(posY[0]);
      }
      if(ManagerCanvas.abs(pendingStoppage)==2)
      {
          // The goal kick belongs to the side defending the end where the ball went out. Its
          // keeper takes it from x ±5250, y ±686.
          if(canvasHelper.sides[0]==ManagerCanvas.sign(posX[0]))
              side=1;
          else
              side=0;
          taker=1+side*11;
          posX[0]=ManagerCanvas.sign(startX)*(trackHalfLen-eighthWidth);
          posZ[0]=0;
          posY[0]=ManagerCanvas.sign(startY)*(eighthWidth-64);
          canSpawn=false;
      }
      if(ManagerCanvas.abs(pendingStoppage)==3)
      {
          while(!alive[taker]|taker==0)
          {
              taker=2+side*11+canvasHelper.randomInt(7);
              if(canvasHelper.nearestIdx[side][2]!=0&&unitType[canvasHelper.nearestIdx[side][2]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][2];
              if(canvasHelper.nearestIdx[side][1]!=0&&unitType[canvasHelper.nearestIdx[side][1]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][1];
          }
          // The corner ball is placed at (±5936, ±2936).
          posX[0]=ManagerCanvas.sign(startX)*(trackHalfLen-64);
          posZ[0]=0;
          posY[0]=ManagerCanvas.sign(startY)*(halfWidth-64);
      }
      if(ManagerCanvas.abs(pendingStoppage)==4)
      {
          while(!alive[taker]|taker==0)
          {
              taker=2+side*11+canvasHelper.randomInt(7);
              if(canvasHelper.nearestIdx[side][2]!=0&&unitType[canvasHelper.nearestIdx[side][2]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][2];
              if(canvasHelper.nearestIdx[side][1]!=0&&unitType[canvasHelper.nearestIdx[side][1]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][1];
          }
          // A free kick is taken from the foul spot.
          posX[0]=startX;
          posZ[0]=0;
          posY[0]=startY;
      }
      if(ManagerCanvas.abs(pendingStoppage)==5)
      {
          // The penalty taker starts at slot 2+shotCount and steps on until alive. As with the
          // other kinds, a non-keeper nearest unit from findTargets takes precedence.
          int offset=canvasHelper.shotCount[side];
          while(!alive[taker]|taker==0)
          {
              taker=2+side*11+offset;
              if(canvasHelper.nearestIdx[side][2]!=0&&unitType[canvasHelper.nearestIdx[side][2]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][2];
              if(canvasHelper.nearestIdx[side][1]!=0&&unitType[canvasHelper.nearestIdx[side][1]]!=keeperType)
                  taker=canvasHelper.nearestIdx[side][1];
              offset++;
          }
          // The spot is 4312 from the centre, 1688 from the goal line. The defending keeper
          // stands on its line at 5813.
          posX[0]=(halfWidth+eighthWidth+sixteenthWidth+(sixteenthWidth>>1))*canvasHelper.sides[side];
          posZ[0]=0;
          posY[0]=0;
          posX[1+(1-side)*11]=(trackHalfLen-(eighthWidth>>2))*canvasHelper.sides[side];
          posZ[1+(1-side)*11]=0;
          posY[1+(1-side)*11]=0;
      }
      // Human sides wait at -2 until linkTarget picks a unit.
      if(canvasHelper.controlSlot[0]>-1)
          canvasHelper.controlSlot[0]=-2;
      if(canvasHelper.controlSlot[1]>-1)
          canvasHelper.controlSlot[1]=-2;
      velX[0]=0;
      velZ[0]=0;
      velY[0]=0;
      leader[0]=(byte)taker;
      setState(taker,STATE_IDLE);
      restartType=pendingStoppage;
      pendingStoppage=0;
      foulKind=0;
      messageTimer=30;
      stopped=false;
  }

  /**
   * Sets up a kickoff. It takes up a pending substitution, reloads both tactics, recomputes the
   * computer skill, clears stoppage state, centres the ball and places units. Mode 1 lines them up
   * along the centre for the start or after half-time, and mode 2 returns them to formation after
   * a goal.
   */
  public final void setupKickoff(int mode)
  {
      checkField();
      canvasHelper.loadTactic(canvasHelper.formations[0],0,true);
      canvasHelper.loadTactic(canvasHelper.formations[1],1,true);
      int diff=0;
      // diff is how many goals the computer side trails by.
      if(canvasHelper.controlSlot[0]==-1)
          diff=canvasHelper.goals[1]-canvasHelper.goals[0];
      else if(canvasHelper.controlSlot[1]==-1)
          diff=canvasHelper.goals[0]-canvasHelper.goals[1];
      // Shift binds below addition, so difficulty 2 with the computer one goal behind gives 78-24
      // = 54, and one goal ahead gives 78-8 = 70.
      skillBase=78-(canvasHelper.difficulty+diff<<3);
      stallTicks=0;
      messageTimer=30;
      stopped=false;
      restartType=10*phase;
      phase=0;
      pendingStoppage=0;
      foulKind=0;
      sentOffUnit=0;
      bookedUnit=0;
      scoringUnit=0;
      delayTimer=0;
      posX[0]=0;
      posZ[0]=0;
      posY[0]=0;
      velX[0]=0;
      velZ[0]=0;
      velY[0]=0;
      resetStates();
      pendingStoppage=4*phase;
      for(int i=0;i<=1;i++)
      {
          if(canvasHelper.controlSlot[i]!=-1)
              canvasHelper.controlSlot[i]=-2;
          if(mode==1)
          {
              for(int j=1;j<12;j++)
              {
                  if(alive[j+11*i])
                  {
                      // Mode 1 lines units along x near 0, jittered by (randomInt(10)-5)*32. Their
                      // y is -1500 minus 128 per slot, so slot 5 stands near -2140.
                      posX[j+11*i]=canvasHelper.randomInt(10)-5<<5;
                      posY[j+11*i]=-quarterWidth-(slotIndex[j]<<7)+(canvasHelper.randomInt(10)-5<<5);
                      setState(j+11*i,STATE_IDLE);
                  }
              }
          }
          else if(mode==2)
          {
              for(int j=1;j<12;j++)
              {
                  if(alive[j+11*i])
                  {
                      // Mode 2 takes formation spots, mirrored into each side's own half.
                      posX[j+11*i]=canvasHelper.startXs[i][j];
                      posY[j+11*i]=canvasHelper.startYs[i][j];
                      velX[j+11*i]=0;
                      velY[j+11*i]=0;
                      spinX[j+11*i]=0;
                      spinY[j+11*i]=0;
                      if(posX[j+11*i]*canvasHelper.sides[i]>0)
                          posX[j+11*i]=-posX[j+11*i];
                      setState(j+11*i,STATE_IDLE);
                  }
              }
          }
          // The kicking side is the one whose sides sign is opposite restartType's. After a goal
          // at the +x end, restartType is 10 and the side defending that end kicks off.
          if(ManagerCanvas.sign(restartType)==-canvasHelper.sides[i])
          {
              lastIndex=10;
              while(!alive[lastIndex+11*i])
                  lastIndex--;
              leader[0]=(byte)(lastIndex+11*i);
              // At a lined-up kickoff the taker starts at y -4500, beyond the -3000 touchline, and
              // walks to the ball.
              if(mode==1)
                  posY[lastIndex+11*i]=-trackHalfLen+quarterWidth;
          }
      }
  }

  /**
   * Changing state restarts the animation from frame 0.
   */
  public final void setState(int i, int newState)
  {
      frameIndex[i]=0;
      frameAccum[i]=0;
      state[i]=(byte)newState;
  }

  /**
   * Rebuilds every AnimSet for a match. AnimSet(n) holds n entries in frames, each a frame number
   * passed to drawSprite, and drawUnit steps through them.
   */
  public final void initCurves()
  {
      animWalk=new AnimSet(2);
      animWalk.frames[0]=4;
      animWalk.frames[1]=3;
      animKick=new AnimSet(2);
      animKick.frames[0]=3;
      animKick.frames[1]=1;
      animPunch=new AnimSet(2);
      animPunch.frames[0]=4;
      animPunch.frames[1]=2;
      animTurnLeftFast=new AnimSet(2);
      animTurnLeftFast.frames[0]=7;
      animTurnLeftFast.frames[1]=3;
      animTurnRightFast=new AnimSet(2);
      animTurnRightFast.frames[0]=9;
      animTurnRightFast.frames[1]=4;
      animSideStep=new AnimSet(2);
      animSideStep.frames[0]=5;
      animSideStep.frames[1]=6;
      animTaunt=new AnimSet(1);
      animTaunt.frames[0]=16;
      animFlinch=new AnimSet(1);
      animFlinch.frames[0]=12;
      animHurt=new AnimSet(1);
      animHurt.frames[0]=11;
      animLeftTurn=new AnimSet(1);
      animLeftTurn.frames[0]=14;
      animRightTurn=new AnimSet(1);
      animRightTurn.frames[0]=13;
      animRunForward=new AnimSet(1);
      animRunForward.frames[0]=3;
      animRunBack=new AnimSet(1);
      animRunBack.frames[0]=4;
      animGuard=new AnimSet(1);
      animGuard.frames[0]=16;
      animFallLeft=new AnimSet(1);
      animFallLeft.frames[0]=15;
      animFallRight=new AnimSet(1);
      animFallRight.frames[0]=3;
      animStandLeft=new AnimSet(1);
      animStandLeft.frames[0]=4;
      animStandRight=new AnimSet(1);
      animStandRight.frames[0]=5;
      animSlideRight=new AnimSet(4);
      animSlideRight.frames[0]=10;
      animSlideRight.frames[1]=8;
      animSlideRight.frames[2]=10;
      animSlideRight.frames[3]=4;
      animSlideLeft=new AnimSet(4);
      animSlideLeft.frames[0]=9;
      animSlideLeft.frames[1]=7;
      animSlideLeft.frames[2]=9;
      animSlideLeft.frames[3]=3;
      animCrouch=new AnimSet(4);
      animCrouch.frames[0]=5;
      animCrouch.frames[1]=5;
      animCrouch.frames[2]=6;
      animCrouch.frames[3]=6;
      animIdle=new AnimSet(2);
      animIdle.frames[0]=1;
      animIdle.frames[1]=2;
  }

  /**
   * Formats a millisecond count as minutes and seconds: 2700500 gives 45 minutes and 0 seconds,
   * shown as 45:00.
   */
  public static String formatTime(long time, int minDigits, int secDigits)
  {
      long lMin = time / 60000L;
      long lSec = (time - (lMin * 60000L)) / 1000L;
      long lTime4th = (time - (lMin * 60000L) - (lSec * 1000L)) / 10L;
      String sMin = "";
      String sSec = "";
      String s4Th = "";
      if(lMin < 10L)
          sMin = (new StringBuffer()).append("0").append(lMin).toString();
      else
          sMin = (new StringBuffer()).append("").append(lMin).toString();
      if(lSec < 10L)
          sSec = (new StringBuffer()).append("0").append(lSec).toString();
      else
          sSec = (new StringBuffer()).append("").append(lSec).toString();
      if(lTime4th < 10L)
          s4Th = (new StringBuffer()).append("0").append(lTime4th).toString();
      else
          s4Th = (new StringBuffer()).append("").append(lTime4th).toString();
      String sTime = "";
      // With minDigits 1 and secDigits 2 both parts are included, joined by a colon.
      if(minDigits <= 1 & secDigits >= 1)
      {
          sTime = (new StringBuffer()).append(sTime).append(sMin).toString();
          if(secDigits > 1)
              sTime = (new StringBuffer()).append(sTime).append(":").toString();
      }
      if(minDigits <= 2 & secDigits >= 2)
      {
          sTime = (new StringBuffer()).append(sTime).append(sSec).toString();
          if(secDigits > 2)
              sTime = (new StringBuffer()).append(sTime).append(":").toString();
      }
      return sTime;
  }

}
