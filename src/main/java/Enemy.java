import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy state machine. States used in this class: -1 and 10 frozen, 0 idle, 1 chase, 2 attack in
 * place, 3 and 4 a chase-and-wait pair, 5 retreat, 6 rest, 7 dying, 8 hit flash, 9 gone for good.
 * Positions are checked against tileMap.pixelWidth/pixelHeight and against 960 in respawn.
 */
public class Enemy {
    // Instances de GameCanvas et Sprite
    GameCanvas world;
    public Sprite sprite;

    final int tileSize = 64;

    // Décalage d'animation (-1 = immobile, 0 = marche, 4 = attaque)
    public int animFrame = 0;

    // Position de l'ennemi sur la carte
    public int posX = 0;
    public int posY = 0;

    // Type (kind) de l'ennemi
    public int kind = 0;

    // Décalage vertical du clip pour l'effet de disparition
    public int fadeOffset = 0;

    // Demi-largeur, demi-hauteur en pixels
    public int halfWidth = 0;
    public int halfHeight = 0;

    // Valeur de base (50)
    public int baseSpeed = 50;

    // Points de vie (hp) et niveau
    public int hp = 0;
    public int level = 0;
    /**
     * Nothing in this class assigns maxHp. Glow size and the health bar divide by it, so it must
     * be non-zero before a glowing or damaged enemy is drawn.
     */
    public int maxHp = 0;

    // Durée de l'état "touché" (ms)
    public int hitFlashTimer = 0;

    // Dernière frame d'animation
    public int lastFrame = 0;

    // Gestion de l'effet de "halo"
    public int glowPhase = 0;
    /**
     * glowPhase runs 64, 128, 192, 192, 128, 64, 0, 0 and repeats, because each overshoot is
     * clamped and the step reversed.
     */
    public int glowStep = 64;

    // Position écran (indices 4 et 5)
    public int[] screenPos = new int[6];

    // Indique si l'ennemi réapparaît après être mort
    boolean respawns = true;

    // Indique si on donne les points au joueur lors de sa mort
    boolean rewardPending = true;

    // Indique si l'ennemi a un "halo"
    boolean glows = false;

    // Indique s'il est "agressif"
    boolean aggressive = false;

    // Indique s'il porte un objet
    boolean carriesItem = false;

    // Niveau du loot
    public int lootLevel = 3;

    // Dégâts (infligés au joueur)
    public int damage;

    // Points accordés au joueur
    public int reward;

    // Arme portée (weapon)
    int[] weapon = null;

    // Liste d'autres ennemis (peers)
    public Vector peers = new Vector();

    // Compteur statique d'attaques "partagées"
    public static int sharedAttackCount = 0;

    // Paramètres de temps (ms) pour divers états
    int wanderMinTime = 100,  wanderMaxTime = 600;
    int idleMinTime   = 100,  idleMaxTime   = 600;
    int chaseMinTime  = 1000, chaseMaxTime  = 1500;
    /**
     * restMinTime equals restMaxTime, so the rest duration has no random span.
     */
    int restMinTime   = 3000, restMaxTime   = 3000;

    // Etat actuel (état de la "Machine à états")
    public int state = -1;

    // Coordonnées cibles (position du joueur)
    int targetX = 0;
    int targetY = 0;

    // Mouvement en x/y
    int moveX = 0;
    int moveY = 0;

    // Timer pour la logique (en ms)
    long timer = 0;

    // Pas de déplacement
    int stepSize = 5;

    // Direction (0=gauche,1=droite,2=haut,3=bas)
    byte facing = 0;

    // Directions libres (true = libre, false = obstacle)
    boolean[] free = new boolean[4];

    // Durée d'une "pause" (ms)
    public int pauseTimer = 0;

    // Distance à partir de laquelle on considère qu'un ennemi est “proche” du joueur
    int closeRange = 0;

    // Différence d'X/Y avec le joueur
    int dxToPlayer = 0, dyToPlayer = 0;

    // Portées de fuite (mode groupe / mode difficile)
    static int packAggroRange = 30;
    /**
     * hardMode and aggroRange are static, so they apply to every enemy at once.
     */
    public static boolean hardMode = false;
    public static int aggroRange = 30;
    public int slot;
    String label = null;
    /**
     * animTick advances on every second frameCounter value and is taken modulo the sequence frame
     * count.
     */
    int animTick = 0;

    /**
     * Constructeur
     * @param gameCanvas référence à GameCanvas
     * @param kind type d'ennemi
     * @param respawn true si l'ennemi réapparaît en mourant
     * @param sprite l'objet Sprite associé
     */
    public Enemy(GameCanvas gameCanvas, int kind, boolean respawn, Sprite sprite) {
        this.world = gameCanvas;
        this.kind = kind;
        this.sprite = sprite;
        this.respawns = respawn;
        this.rewardPending = true;
        // initStats reads the sprite frame size and world, so both must be assigned before this
        // call.
        initStats();
    }

    /**
     * Constructeur "secondaire"
     */
    public Enemy(GameCanvas gameCanvas, int x, int y) {
        // This constructor skips initStats. state stays -1, so update leaves the enemy frozen, and
        // hp, damage and reward keep their defaults. The single sprite frame spans the whole
        // mapImage.
        this.posX = x;
        this.posY = y;
        this.world = gameCanvas;
        this.kind  = 7;
        this.sprite = new Sprite(
            gameCanvas.iconImage,
            gameCanvas.iconImage.getWidth(),
            gameCanvas.iconImage.getHeight()
        );
        gameCanvas.revealAt(x, y);
    }

    /**
     * Initialise les stats de l'ennemi (hp, dégats, etc.)
     */
    public void initStats() {
        state = 0; // idle
        pauseTimer = 0;
        closeRange = 12;

        halfWidth  = sprite.getFrameWidth()  / 2;
        halfHeight = sprite.getFrameHeight() / 2;
        fadeOffset = -10;
        baseSpeed  = 50;

        // lootLevel ends as difficulty*2 + max(difficulty/2, 1). Difficulty 3 gives 6 + 1 = 7, and
        // difficulty 0 gives 1.
        lootLevel = world.difficulty << 1;
        // A level set before a later call is kept. Only zero is replaced by difficulty.
        if (level == 0) level = world.difficulty;

        // Calcul de la récompense
        if (world.player.questStage > 0 && level >= 2) {
            reward = 0;
            // Level bands widen by 2 each step: 2-5 use waveTimes[1], 6-11 [2], 12-19 [3], 20-29
            // [4], 30-41 [5], 42-55 [6], and anything above 55 falls back to [6]. waveTimes[0] is
            // never read. Level 7 gives 49 * waveTimes[2] before the division by 25.
            int start = 2, width = 3;
            for (int i = 1; i < 7; i++) {
                if (level >= start && level <= start + width) {
                    reward = level * level * world.waveTimes[i];
                    break;
                }
                start += width + 1;
                width += 2;
            }
            if (reward == 0) {
                reward = level * level * world.waveTimes[6];
            }
        } else {
            // Mode 0 or a level below 2 gives 100, which becomes 4 after the division below.
            reward = 100;
        }

        // Level 3 deals 2 + 15 = 17.
        damage = 2 + level * 5;
        lootLevel += Math.max((world.difficulty >> 1), 1);
        // Integer division, so any raw reward below 25 becomes 0.
        reward /= 25;

        // Position initiale
        screenPos = world.getTilePosition(posX, posY, false);
    }

    // Renvoie -1, 0, ou 1 selon le signe
    public int sign(int v) {
        return (v < 0) ? -1 : ((v > 0) ? 1 : 0);
    }

    // Renvoie valeur absolue
    public int abs(int v) {
        return (v < 0) ? -v : v;
    }

    // Équipe une arme (weapon)
    public void setWeapon(int[] weapon) {
        // weapon needs at least four entries. Each call adds weapon[3] to lootLevel again, and
        // closeRange stays at 12, the same value initStats sets.
        this.weapon = weapon;
        if (weapon != null) {
            closeRange = 7 + 5;
            lootLevel += weapon[3];
        }
    }

    // Ajoute un "peer" => autre ennemi à éviter
    public void addPeer(Object obj) {
        // markBlockedByOthers casts every peer to Enemy, so only Enemy objects may be added.
        peers.addElement(obj);
    }

    // Mise à jour de l'ennemi (état, déplacement, etc.)
    public void update(long elapsed) {
		int dirX = 0;
        int dirY = 0;

        // Si l'ennemi est déjà en "état de chute/mort", on arrête
        if (state == 9) {
            return;
        }

        // Gestion d'une pause artificielle
        if (pauseTimer > 0) {
            pauseTimer -= elapsed;
            animTick = 0;
            screenPos = world.getTilePosition(posX, posY, false);
            return;
        }

        // Si l'état est -1 ou 10, l'ennemi reste immobile
        if (state == -1 || state == 10) {
            animFrame = -1; 
            screenPos = world.getTilePosition(posX, posY, false);
            return;
        }

        // Vérifie que l'ennemi soit "proche" du joueur pour se mettre à jour
        if (!((glows && aggressive)
            || world.isCloseTo(posX, posY, world.spawnMaxDistance))) {
            // Unless it both glows and is aggressive, an enemy outside spawnMaxDistance of the player
            // is moved back near the player instead of acting.
            respawn(world.player.direction);
            return;
        }

        screenPos = world.getTilePosition(posX, posY, false);

        // Vérifie la mort (si HP <= 0, et que l'état n'est pas déjà la mort)
        if (state != -1 && state != 7 && hp <= 0) {
            // Any live state, the hit flash included, enters dying once hp reaches zero.
            state = 7; // état de "mort"
            timer = 1000;

            // Empêche le re-définir la récompense
            if (rewardPending) {
                // Nothing in this class sets rewardPending back to true, so a respawning enemy
                // scores only on its first death.
                world.player.experience += reward;
                rewardPending = false;
            }

            // fadeOffset starts at the frame height and loses 2 per update in state 7. A 32-pixel
            // frame therefore takes 16 updates to vanish, while drawEnemy clips the sprite to its
            // top fadeOffset rows.
            fadeOffset = sprite.getFrameHeight();
            animTick = 0;
            
            // When quest[4] is 0, the kill is only counted, and only while countingKills is set.
            // Otherwise an item drops if carriesItem is set.
            if (world.player.quest[4] == 0) {
                if (world.player.countingKills) {
                    world.player.questKills++;
                }
            } else {
                // Si l’ennemi porte un objet, on crée un item tombant
                if (carriesItem) {
                    // itemLevel never goes below 1. At level 1, a roll of 0 gives max(0, 1) = 1.
                    int itemLevel = Math.max((level - 1 + ScoreMidlet.nextRandom(2)), 1);
                    int[] item = world.makeItem(-1, itemLevel);
                    item[5] = posX;
                    item[6] = posY;
                    item[9] = 1;
                    item[10] = 10;
                    world.player.placeItem(item);
                }
            }
        }

        // Si le joueur n'est pas dans les parages => remise à l’état idle
        if (state != 0 && state != 7 && !world.isNearPlayer(posX, posY, 50)) {
            // This range-50 check applies in every non-idle state but dying. Starting a chase
            // needs range 20, so the two ranges give a gap before the enemy drops back.
            state = 0;
            return;
        }

        // Cible = position du joueur
        targetX = world.player.posX;
        targetY = world.player.posY;

        // Si "hardMode" et que le joueur est à portée => l'ennemi fuit
        if (hardMode && state != 7 && state != 5 
           && abs(dxToPlayer) < aggroRange && abs(dyToPlayer) < aggroRange) {
            // Both retreat checks use dxToPlayer from the previous update, not the target just
            // read. Hard mode cuts the chase time to a third: 1000-1500 ms becomes about 333-500
            // ms.
            timer = (chaseMinTime + ScoreMidlet.nextRandom(chaseMaxTime - chaseMinTime)) / 3;
            retreatDirection();
        } else if (sharedAttackCount >= 3 && state != 7 && state != 5
           && abs(dxToPlayer) < packAggroRange && abs(dyToPlayer) < packAggroRange) {
            // sharedAttackCount is static and never decreased in this class. After three completed
            // attacks by any enemies, every enemy within packAggroRange keeps retreating.
            timer = chaseMinTime + ScoreMidlet.nextRandom(chaseMaxTime - chaseMinTime);
            retreatDirection();
        }

        // Machine à états
        switch (state) {
        case 0: // IDLE
            animFrame = -1;
            if (world.isNearPlayer(posX, posY, 20)) {
                state = 1; // se met à chasser
            }
            break;
        case 1: // CHASE
            dxToPlayer = targetX - posX;
            dyToPlayer = targetY - posY;

            if (timer < 0) {
                // A new step is chosen only after the timer expires. Setting timer to -1 elsewhere
                // forces a fresh decision on the next update.
                timer = wanderMinTime + ScoreMidlet.nextRandom(wanderMaxTime - wanderMinTime);

                // Si assez proche => on passe en "idle offensif"
                if (abs(dxToPlayer) < closeRange && abs(dyToPlayer) < closeRange) {
                    setState(2); // IDLE_OFFENSIVE
                    animTick = 0;
                    timer = idleMinTime + ScoreMidlet.nextRandom(idleMaxTime - idleMinTime);
                } else {
                    // Sinon on avance vers le joueur,
                    // en ajoutant un "chaos" aléatoire pour éviter la ligne parfaitement droite
                    if (abs(dxToPlayer) > abs(dyToPlayer)) {
                        moveX = (dxToPlayer < 0) ? -stepSize : stepSize;
                        moveX += (-1 + ScoreMidlet.nextRandom(3));
                        moveY = 0;
                    } else {
                        moveX = 0;
                        moveY = (dyToPlayer < 0) ? -stepSize : stepSize;
                        moveY += (-1 + ScoreMidlet.nextRandom(3));
                    }
                }
            } else {
                timer -= elapsed;
                int signX = sign(dxToPlayer);
                int signY = sign(dyToPlayer);

                // The enemy steps only if the step would not carry it past the target on either
                // axis. Otherwise it re-decides next update.
                if (sign(targetX - (posX + moveX)) == signX
                    && sign(targetY - (posY + moveY)) == signY) {

                    int collisionState = moveStep();
                    if (collisionState == 0) {
                        // Déplacement libre => recalcul si on a dépassé la cible
                        dxToPlayer = targetX - posX;
                        dyToPlayer = targetY - posY;
                        if (sign(dxToPlayer) != signX || sign(dyToPlayer) != signY) {
                            timer = -1;
                        }
                    } else if (collisionState == 1) {
                        // Contournement => timer étendu
                        timer = 3 * (wanderMinTime + ScoreMidlet.nextRandom(wanderMaxTime - wanderMinTime));
                    }
                } else {
                    timer = -1;
                }
            }

            if (moveX == 0 && moveY == 0) {
                animFrame = -1;
            } else {
                animFrame = 0;
            }
            break;
        case 2: // IDLE_OFFENSIVE
            animFrame = -1;
            // Si HP trop bas => se replie
            if (hp > 0 && hp < (maxHp / 4)) {
                timer = chaseMinTime + ScoreMidlet.nextRandom(chaseMaxTime - chaseMinTime);
                retreatDirection();
                break;
            }

            dxToPlayer = targetX - posX;
            dyToPlayer = targetY - posY;

            if (world.player.state == 8) {
                // si player.state == 8 => state 5 => CHASE_OFFENSIVE
                timer = -1;
                // A timer of -1 makes state 5 go straight to rest on its next update, without
                // moving.
                state = 5;
            } else if (abs(dxToPlayer) > closeRange || abs(dyToPlayer) > closeRange) {
                // Le joueur s'éloigne => on repasse en CHASE
                timer = -1;
                state = 1;
            }

            // attackPlayer still runs in the update that leaves state 2.
            attackPlayer();
            timer -= elapsed;
            break;
        case 3: // CHASE_DEFENSIVE
            dxToPlayer = targetX - posX;
            dyToPlayer = targetY - posY;

            // The || means closeness on either axis is enough here. Leaving state 4 needs both
            // axes beyond 16.
            if (abs(dxToPlayer) < 15 || abs(dyToPlayer) < 15) {
                // Suffisamment proche => IDLE_DEFENSIVE
                setState(4);
                animTick = 0;
                timer = 2 * (idleMinTime + ScoreMidlet.nextRandom(idleMaxTime - idleMinTime));
            }

            if (timer < 0) {
                // Re-calcul
                timer = wanderMinTime + ScoreMidlet.nextRandom(wanderMaxTime - wanderMinTime);
                // Unlike chase, this picks the axis with the smaller gap.
                if (abs(dxToPlayer) < abs(dyToPlayer)) {
                    moveX = (dxToPlayer < 0) ? -stepSize : stepSize;
                    moveX += (-1 + ScoreMidlet.nextRandom(3));
                    moveY = 0;
                } else {
                    moveX = 0;
                    moveY = (dyToPlayer < 0) ? -stepSize : stepSize;
                    moveY += (-1 + ScoreMidlet.nextRandom(3));
                }
            } else {
                timer -= elapsed;
                int moveResult = moveStep();
                if (moveResult == 1) {
                    // Contournement => timer étendu
                    timer = 3 * (wanderMinTime + ScoreMidlet.nextRandom(wanderMaxTime - wanderMinTime));
                }
            }

            if (moveX == 0 && moveY == 0) {
                animFrame = -1;
            } else {
                animFrame = 0;
            }
            break;
        case 4: // IDLE_DEFENSIVE
            animFrame = -1;
            dxToPlayer = targetX - posX;
            dyToPlayer = targetY - posY;

            if (world.player.state == 8) {
                // => CHASE_OFFENSIVE
                timer = -1;
                state = 5;
            } else if (abs(dxToPlayer) > 16 && abs(dyToPlayer) > 16) {
                // => CHASE_DEFENSIVE
                timer = -1;
                state = 3;
            }

            timer -= elapsed;
            // An expired timer still in state 4 returns to state 3 regardless of distance.
            if (timer < 0 && state == 4) state = 3;
            break;
        case 5: // CHASE_OFFENSIVE
            animFrame = 0;
            if (timer < 0) {
                // Passe en resting
                state = 6;
                if (hardMode) {
                    // Hard mode rests a fifth as long: 3000 ms becomes 600 ms.
                    timer = (restMinTime + ScoreMidlet.nextRandom(restMaxTime - restMinTime)) / 5;
                } else {
                    timer = restMinTime + ScoreMidlet.nextRandom(restMaxTime - restMinTime);
                }
            } else {
                timer -= elapsed;
                // The move result is ignored, so a retreat keeps its direction until the timer
                // ends.
                moveStep();
            }
            break;
        case 6: // REST
            animFrame = -1;
            if (timer < 0) {
                state = 1;
            } else {
                timer -= elapsed;
            }
            break;
        case 7: // DEATH
            animFrame = 0;
            if (fadeOffset <= 0) {
                if (respawns) {
                    // => se respawn
                    state = 0;
                    world.spawnEnemy(-1, -1, this, true);
                    hp = maxHp;
                    // The random generator is reseeded from the clock before choosing the respawn
                    // spot.
                    ScoreMidlet.setSeed(System.currentTimeMillis());
                    respawn(world.player.direction);
                } else {
                    // => on reste “mort”
                    world.playSound(1, 227, 1, false);
                    // State 9 is terminal: update and drawEnemy return immediately from now on.
                    state = 9; 
                }
            } else {
                // Effet visuel
                world.spawnEffect(posX, posY, 4);
                world.spawnEffect(posX, posY, 2);
                fadeOffset -= 2;
            }
            break;
        case 8: // HIT_FLASH
            // takeDamage sets 175 ms. After that the enemy enters state 2, whatever state it was
            // in before the hit.
            if (hitFlashTimer > 0) {
                hitFlashTimer -= elapsed;
            } else {
                setState(2);
            }
            break;
        }
    }

    /**
     * Gère le déplacement d'une étape (moveX, moveY)
     * Gère le blocage et le contournement.
     * Retour :
     *  0 => déplacement libre,
     *  1 => contournement trouvé,
     *  2 => bloqué sans contournement
      */
    public int moveStep() {
		int toward = 0;
        int result = 0;

        // While paused, the enemy does not move and returns 0.
        if (pauseTimer > 0) {
            return result; // En pause
        }

        // Switch d'images selon direction
        if (state != 2) {
            if (moveX < 0) {
                facing = 0; // gauche
            } else if (moveX > 0) {
                facing = 1; // droite
            }
            if (moveY < 0) {
                facing = 2; // haut
            } else if (moveY > 0) {
                facing = 3; // bas
            }
        }

        // On vérifie s'il y a des collisions lateralement avec le vecteur ennemis ou murs
        scanAround(Math.abs(moveX), Math.abs(moveY));
        if (moveX < 0 && !free[0] || moveX > 0 && !free[1] || moveY < 0 && !free[2] || moveY > 0 && !free[3]) {
            // On a un blocage => on tente un "contournement"
            result = 2;

            // Si on se déplaçait en X => on essaie un contournement en Y
            if (moveX != 0) {
                // Only an obstruction in the travel direction leads here. The vertical move
                // toward the player is tried first, then the opposite one.
                moveX = 0;

                // direction => haut ou bas
                // (free[2] => haut, free[3] => bas)
                int away = 2; 
                if (dyToPlayer < 0) {
                    toward = 2; // haut
                    away = 3;
                    moveY = -stepSize;
                } else {
                    toward = 3; // bas
                    away = 2;
                    moveY = stepSize;
                }

                if (free[toward]) {
                    result = 1; // direction libre
                } else if (free[away]) {
                    result = 1;
                    moveY = -moveY; // on inverse
                } else {
                    // Aucun passage vertical
                    moveY = 0;
                }
            } 

            // Si on n’a toujours pas “trouvé” de contournement, on fait pareil en Y => X
            if (result != 1 && moveY != 0) {
                // This is reached when the vertical detour failed or the move was vertical from
                // the start.
                moveY = 0;
                int away = 1; // check right

                if (dxToPlayer < 0) {
                    toward = 0; // gauche
                    away = 1;
                    moveX = -stepSize;
                } else {
                    toward = 1; // droite
                    away = 0;
                    moveX = stepSize;
                }

                if (free[toward]) {
                    result = 1;
                } else if (free[away]) {
                    result = 1;
                    moveX = -moveX;
                } else {
                    moveX = 0;
                }
            }

            // Si toujours la même galère => on regarde s'il y a un passage dans un coin
            if (result != 1) {
                // Rescans at full stepSize on both axes. The first free direction wins, in the
                // order left, right, up, down.
                scanAround(stepSize, stepSize); 
                if (free[0]) { 
                    // gauche
                    moveX = -stepSize;
                    moveY = 0;
                    result = 1;
                } else if (free[1]) {
                    // droite
                    moveX = stepSize;
                    moveY = 0;
                    result = 1;
                } else if (free[2]) {
                    moveY = -stepSize;
                    moveX = 0;
                    result = 1;
                } else if (free[3]) {
                    moveY = stepSize;
                    moveX = 0;
                    result = 1;
                }
            }

            // When result is still 2, moveX and moveY are both 0 here, so the enemy stays put.
            posX += moveX;
            posY += moveY;
        } else {
            // Chemin libre => on avance
            posX += moveX;
            posY += moveY;
        } 

        return result;
    }

    /**
     * Passe en état 5 et choisit une direction qui éloigne l'ennemi du joueur.
     */
    public void retreatDirection() {
        // Sets state 5 but not the timer, which callers must set. The enemy flees along the
        // dominant axis away from the target if that side is free.
        dxToPlayer = targetX - posX;
        dyToPlayer = targetY - posY;
        state = 5;

        scanAround(stepSize, stepSize);

        if (abs(dxToPlayer) > abs(dyToPlayer)) {
            if (dxToPlayer < 0) {
                // le joueur est à gauche => on va vers la droite
                if (free[1]) {
                    moveX = stepSize; 
                    moveY = 0;
                    return;
                }
            } else {
                // le joueur est à droite => on va vers la gauche
                if (free[0]) {
                    moveX = -stepSize; 
                    moveY = 0;
                    return;
                }
            }
        } else {
            // abs(dx) <= abs(dy)
            if (dyToPlayer > 0) {
                // le joueur est en bas => on remonte
                if (free[2]) {
                    moveX = 0; 
                    moveY = -stepSize;
                    return;
                }
            } else {
                // on descend
                if (free[3]) {
                    moveX = 0; 
                    moveY = stepSize;
                    return;
                }
            }
        }

        // Sinon random
        if (ScoreMidlet.nextRandom(100) < 50) {
            moveX = -stepSize;
        } else {
            moveX = stepSize;
        }
        if (ScoreMidlet.nextRandom(100) < 50) {
            moveY = -stepSize;
        } else {
            moveY = stepSize;
        }
        if (ScoreMidlet.nextRandom(2) == 0) {
            moveY = 0;
        } else {
            moveX = 0;
        }
    }

    /**
     * Vérifie la présence d'autres ennemis / murs autour de la position.
     * Met “free” à false dans une direction où un obstacle est détecté
     */
    public boolean scanAround(int moveMagnitudeX, int moveMagnitudeY) {
        // Par défaut, toutes les directions sont libres
        free[0] = true;
        free[1] = true;
        free[2] = true;
        free[3] = true;

        // Both markers only clear flags, so all four are reset to free first.
        markBlockedByOthers(moveMagnitudeX, moveMagnitudeY);
        markBlockedByMap(moveMagnitudeX, moveMagnitudeY);

        // Renvoie true si au moins une direction est obstruée
        return !(free[0] && free[1] && free[2] && free[3]);
    }

    /**
     * Marque une direction comme non libre si un autre ennemi ou le joueur est trop proche
     */
    public boolean markBlockedByOthers(int moveX, int moveY) {
        // Peers that are idle, frozen, dying or gone do not block. A direction is blocked when a
        // peer or the player is within 6 units on both axes of the shifted position.
        for (int i = 0; i < peers.size(); i++) {
            Enemy other = (Enemy) peers.elementAt(i);
            // S'il est Idle ou inactif => on ignore
            if (other.state == 0 || other.state == -1 || other.state == 7 || other.state == 9) {
                continue;
            }
            // Vérifie la distance (moins de 7)
            if (Math.abs(posX - moveX - other.posX) < 7 && Math.abs(posY - other.posY) < 7) {
                free[0] = false;
            }
            if (Math.abs(posX + moveX - other.posX) < 7 && Math.abs(posY - other.posY) < 7) {
                free[1] = false;
            }
            if (Math.abs(posX - other.posX) < 7 && Math.abs(posY - moveY - other.posY) < 7) {
                free[2] = false;
            }
            if (Math.abs(posX - other.posX) < 7 && Math.abs(posY + moveY - other.posY) < 7) {
                free[3] = false;
            }
        }

        // Joueur - copie la logique
        if (Math.abs(posX - moveX - world.player.posX) < 7 && Math.abs(posY - world.player.posY) < 7) {
            free[0] = false;
        }
        if (Math.abs(posX + moveX - world.player.posX) < 7 && Math.abs(posY - world.player.posY) < 7) {
            free[1] = false;
        }
        if (Math.abs(posX - world.player.posX) < 7 && Math.abs(posY - moveY - world.player.posY) < 7) {
            free[2] = false;
        }
        if (Math.abs(posX - world.player.posX) < 7 && Math.abs(posY + moveY - world.player.posY) < 7) {
            free[3] = false;
        }

        // With (0, 0), all four tests coincide, so this returns true exactly when a peer or the
        // player is within 6 units. respawn relies on that.
        return !(free[0] && free[1] && free[2] && free[3]);
    }

    /**
     * Marque une direction comme non libre si le tileMap (terrain) indique un obstacle.
     * (ou si on sort du monde.)
     */
    public void markBlockedByMap(int moveX, int moveY) {
        // This does not reset the flags. It only adds obstacles to whatever was already marked.
        if (posX - moveX < 0 || world.isBlocked(posX - moveX, posY)) {
            free[0] = false;
        }
        if (posX + moveX >= world.tileMap.pixelWidth || world.isBlocked(posX + moveX, posY)) 
        {
            free[1] = false;
        }
        if (posY - moveY < 0 || world.isBlocked(posX, posY - moveY)) {
            free[2] = false;
        }
        if (posY + moveY >= world.tileMap.pixelHeight || world.isBlocked(posX, posY + moveY)) {
            free[3] = false;
        }
    }

    /**
     * Dessine l'ennemi à l'écran
     * Renvoie la position écran en Y si une barre de vie est dessinée, sinon -29999
     */
    public int drawEnemy(Graphics g) {
        // -29999 means no health bar was drawn. Otherwise the bar's screen y is returned.
        if (state == 9) {
            return -29999;
        }

        // Hors de l'écran => on ignore
        if (!(screenPos[4] > -halfWidth 
           && screenPos[5] > -halfHeight 
           && screenPos[5] < world.screenHeight + halfHeight 
           && screenPos[4] < world.screenWidth  + halfWidth)) {
            // The enemy is culled once its center is more than half a frame outside the screen.
            return -29999;
        }

        // Ajout d’un léger halo d’ombre
        g.setColor(40, 40, 40);
        // Integer division happens before the *3: a height of 20 gives 2*3 = 6.
        g.fillArc(screenPos[4] - sprite.getFrameWidth() / 4,
                  screenPos[5] + sprite.getFrameHeight() / 8 * 3,
                  sprite.getFrameWidth() / 2,
                  sprite.getFrameHeight() / 4,
                  0, 360);

        // Si “glows” => l’ennemi brille
        if (glows) {
            glowPhase += glowStep;
            if (glowPhase > 192) {
                glowStep = -64;
                glowPhase = 192;
            } else if (glowPhase < 0) {
                glowStep = 64;
                glowPhase = 0;
            }

            // Largeur "glow"
            int glowSize = 200 * hp / (maxHp * 2);
            // Shifting places glowPhase in the top byte of the color value.
            int alpha = (glowPhase << 23);
            // On définit la couleur du halo
            g.setColor(0 + alpha);
            g.fillArc(screenPos[4] - glowSize / 10 - 2,
                      screenPos[5] + halfHeight - glowSize / 30 - 2,
                      glowSize / 4 + 4,
                      glowSize / 16 + 4,
                      0, 360);

            // Version plus nette
            int alpha2 = (glowPhase << 24);
            g.setColor(16711680 + alpha2);
            g.fillArc(screenPos[4] - glowSize / 10,
                      screenPos[5] + halfHeight - glowSize / 30,
                      glowSize / 4,
                      glowSize / 16,
                      0, 360);
        }

        // Pour l'effet “fade”
        if (fadeOffset > -5) {
            // fadeOffset starts at -10, so no clip applies until dying sets it.
            g.setClip(0, 0, world.screenWidth, screenPos[5] - sprite.getFrameHeight() / 2 + fadeOffset);
        }

        // Animation
        if (state == 7) {
            // While dying, the sequence index cycles 0-3 with the frame counter.
            sprite.setSequence(world.frameCount % 4);
        }

        world.drawSprite(g, sprite, screenPos[4], screenPos[5]);

        // On ajoute une barre de vie si l'ennemi n'est pas un “glowing” ni dans l'état idle
        if (!glows && state != 0 && hp > 0) {
            // hpRatio runs 0-100 and the bar is hpRatio/10 pixels wide. For example, 45% gives 4
            // pixels, drawn over a black backing one pixel larger.
            int hpRatio = 100 * hp / maxHp; 
            g.setColor(0);
            g.fillRect(screenPos[4] - 5 - 1, screenPos[5] - 5 - 1, hpRatio / 10 + 1, 3);

            int hpColor;
            // Green above 66%, yellow above 33%, red below that.
            if (hpRatio > 66) {
                hpColor = 57344;
            } else if (hpRatio > 33) {
                hpColor = 16769024;
            } else {
                hpColor = 16711680;
            }
            g.setColor(hpColor);
            g.fillRect(screenPos[4] - 5, screenPos[5] - 5, hpRatio / 10, 1);

            return screenPos[5]; 
        }

        return -29999;
    }

    /**
     * Met à jour le sprite (frame d'animation) selon la direction
     */
    public void updateSprite() {
        // The sequence index is a facing base (up 0, right 1, down 2, left 3) plus animFrame, so
        // attacking (4) uses 4-7. Standing (-1) shows the base sequence at step 0.
        switch (facing) {
        case 0: 
            // anim “gauche”
            sprite.setSequence(animFrame < 0 ? 3 : animFrame + 3);
            break;
        case 1: 
            // anim “droite”
            sprite.setSequence(animFrame < 0 ? 1 : animFrame + 1);
            break;
        case 2: 
            // anim “haut”
            sprite.setSequence(animFrame < 0 ? 0 : animFrame);
            break;
        case 3: 
            // anim “bas”
            sprite.setSequence(animFrame < 0 ? 2 : animFrame + 2);
            break;
        }

        if (animFrame >= 0 && state != -1) {
            if (world.frameCount % 2 == 0) {
                animTick++;
            }
            sprite.setSequenceStep(animTick % sprite.getFrameCount());
        } else {
            sprite.setSequenceStep(0);
        }
    }

    /**
     * Gère l'attaque contre le joueur (quand proche).
     */
    public void attackPlayer() {
        animFrame = 4;

        // Vérifie si on est à la dernière frame de l’attaque
        if (sprite.getSequenceStep() + 1 == sprite.getFrameCount() 
            && lastFrame != sprite.getSequenceStep()) {

            // The lastFrame check counts each pass through the last frame once, even when several
            // updates land on it.
            sharedAttackCount++;

            // Tirage aléatoire comparé à stats[7]
            if (ScoreMidlet.nextRandom(200) >= world.player.stats[7]) {
                world.spawnEffect(targetX, targetY, 0);
                world.player.takeDamage(
                    world.calcRate(lootLevel, world.player.defTotal)
                );
            }

            // Randomiser l’attaque => petite chance de “chaos”
            if (ScoreMidlet.nextRandom(100) > 90) {
                // The enemy is in state 2 here, so moveStep leaves facing unchanged.
                moveX = -1 + ScoreMidlet.nextRandom(3);
                moveY = -1 + ScoreMidlet.nextRandom(3);
                moveStep();
            }
        }

        lastFrame = sprite.getSequenceStep();
    }

    /**
     * Quand on inflige des dégâts à l'ennemi
     */
    public void takeDamage(int dmg) {
        if (state == 7) return; // déjà mort

        // Negative damage is clamped, so it never heals but still causes a flash.
        if (dmg < 0) dmg = 0;

        hp -= dmg;
        // Any state but dying, idle included, goes to the hit flash and afterwards to state 2.
        setState(8); // HIT_FLASH
        hitFlashTimer = 175;
        world.spawnEffect(posX, posY, 0);
    }

    /**
     * Définit l'état (state) de l'ennemi
     */
    public void setState(int s) {
        state = s;
    }

    /**
     * Respawn
     */
    public void respawn(int side) {
		int tries = 0;
        int spacing = 0;
        int attempts = 50;
        boolean success;

        // hp is restored even if no valid spot is found.
        hp = maxHp; // On rétablit le HP max

        // The loop runs at most 51 times. If every try fails, the last candidate position is kept.
        do {
            int offsetX = 0;
            int offsetY = 0;
            success = true;

            // On choisit un côté si "side" n’est pas déjà défini
            switch (side) {
            // Side -1, or any value above 3, picks at random. One axis gets an offset of at least
            // spawnMinDistance, while the other is spread across both sides of the player.
            default:
                // Aléatoire
                switch (ScoreMidlet.nextRandom(2)) {
                case 0: // horizontal
                    offsetX = world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance);
                    if (ScoreMidlet.nextRandom(2) == 0) offsetX *= -1;
                    offsetY = -world.spawnMaxDistance + (2 * ScoreMidlet.nextRandom(world.spawnMaxDistance));
                    break;
                case 1: // vertical
                    offsetY = world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance);
                    if (ScoreMidlet.nextRandom(2) == 0) offsetY *= -1;
                    offsetX = -world.spawnMaxDistance + (2 * ScoreMidlet.nextRandom(world.spawnMaxDistance));
                    break;
                }
                break;
            case 0:
                // gauche
                offsetX = -(world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance));
                offsetY = -world.spawnMaxDistance + 2 * ScoreMidlet.nextRandom(world.spawnMaxDistance);
                break;
            case 1:
                // droite
                offsetX = world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance);
                offsetY = -world.spawnMaxDistance + 2 * ScoreMidlet.nextRandom(world.spawnMaxDistance);
                break;
            case 2:
                // haut
                offsetY = -(world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance));
                offsetX = -world.spawnMaxDistance + 2 * ScoreMidlet.nextRandom(world.spawnMaxDistance);
                break;
            case 3:
                // bas
                offsetY = world.spawnMinDistance + ScoreMidlet.nextRandom(world.spawnMaxDistance - world.spawnMinDistance);
                offsetX = -world.spawnMaxDistance + 2 * ScoreMidlet.nextRandom(world.spawnMaxDistance);
                break;
            }

            posX = world.player.posX + offsetX;
            posY = world.player.posY + offsetY;

            // Si hors map => on inverse
            if (posX < 0 || posX >= 960) {
                // An offset that leaves the 0-960 range is mirrored through the player.
                posX = world.player.posX - offsetX;
            }
            if (posY < 0 || posY >= 960) {
                posY = world.player.posY - offsetY;
            }
            // Position bloquée par la map => décalage de 16 selon les directions libres
            if (world.isBlocked(posX, posY)) {
                free[0] = true;
                free[1] = true;
                free[2] = true;
                free[3] = true;
                markBlockedByMap(16, 16);
                if (free[0]) posX -= 16;
                if (free[1]) posX += 16;
                if (free[2]) posY -= 16;
                if (free[3]) posY += 16;
            }

            // Vérifie si dans les limites
            if (posX < 0 || posX >= 960) {
                success = false;
            } else if (posY < 0 || posY >= 960) {
                success = false;
            } else if (world.isBlocked(posX, posY)) {
                success = false;
            } else {
                // markBlockedByOthers only clears flags, so they are reset before the occupancy
                // test.
                free[0] = true;
                free[1] = true;
                free[2] = true;
                free[3] = true;
                // Un autre ennemi ou le joueur occupe la place
                if (markBlockedByOthers(0, 0)) {
                    success = false;
                }
            }

            // Tant qu’on n’a pas de succès, on invalide la direction
            if (!success) side = -1;
            // After the first failure side is -1, so later tries use random sides.
            attempts--;
        } while (!success && attempts >= 0);

        // Calcul de la position écran
        screenPos = world.getTilePosition(posX, posY, false);
    }

    /**
     * Réinitialise le sprite, recalcule la position, etc.
     */
    public void resetSprite() {
        if (sprite != null) {
            sprite.setFrameIndex(0);
            screenPos = world.getTilePosition(posX, posY, false);
            triggerEncounter();
        }
    }

    /**
     * Déclenche un message si le joueur est suffisamment proche
     */
    public void triggerEncounter() {
        screenPos = world.getTilePosition(posX, posY, false);

        // S’il est très proche du joueur, on affiche un message 
        if (Math.abs(world.player.posX - posX) <= 10
            && Math.abs(world.player.posY - posY) <= 10) {

            // encounterShown acts as a one-shot guard. Once it is set, this message is not shown
            // again until something clears it.
            if (world.player.questTexts[2] != null && !world.encounterShown) {
                world.encounterShown = true;
                world.mode = 0; 
                world.message = world.player.questTexts[2];
                world.layoutMessage();
                world.selectedChoice = 0;
            }
        }
    }

    /**
     * Dessine un “point d’exclamation” si le joueur est proche
     */
    public void drawAlert(Graphics g) {
        if (!world.isNearPlayer(posX, posY, 10)) return;
        if (sprite == null) return;

        // petite ombre
        g.setColor(40, 40, 40);
        g.fillArc(
            screenPos[4] - sprite.getFrameWidth() / 4,
            screenPos[5] + sprite.getFrameHeight() / 8 * 3,
            sprite.getFrameWidth() / 2,
            sprite.getFrameHeight() / 4,
            0, 360
        );

        // Frame 0 is drawn centered on the screen position, with the label 5 pixels left and 35
        // pixels up.
        sprite.setFrameIndex(0);
        sprite.setTranslation(
            screenPos[4] - (sprite.getFrameWidth() / 2),
            screenPos[5] - (sprite.getFrameHeight() / 2)
        );
        sprite.draw(g);

        world.drawCenteredText(g, "!?",
            screenPos[4] - 5,
            screenPos[5] - 35
        );
    }
}
