import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A single worker thread drains a per-channel event queue and drives MMAPI Players. Callers only
 * enqueue events. playerState values: 0 = no player, 1 = realized and prefetched, 2 = started, 3 =
 * stopped by a type-5 event. Event types: 1 = prepare, 2 = close, 3 = play, 4 = stop and close, 5
 * = stop, 6 = restart.
 */
final class SoundPlayer implements Runnable {

	/** 
	 * Canal atual. 
	 */
	private static int currentChannel = -1;
		
	/** 
	 * Número de canais de som. 
	 */
	private static final int channelCount = 1;
	
	/** 
	 * Volume. 
	 */
	private static int volume;
	
	/** 
	 * Número de amostras. 
	 */
	private static int sampleCount;
	
	/** 
	 * Flag: som habilitado. 
	 */
	private static boolean enabled;
	
	/** 
	 * Dados de áudio para cada amostra. 
	 */
	private static byte[][] sampleData;
	
	/** 
	 * Formato de cada amostra. 
	 */
	private static int[] sampleTypes;
	
	/** 
	 * Flag: loop. 
	 */
	private static boolean loopFlag = false;
	
	/** 
	 * Players MIDI/áudio. 
	 */
	private static Player[] players;
	
	/** 
	 * Indices (amostra) de cada player. 
	 */
	private static int[] playingIndex;
	
	/** 
	 * Prioridade de cada canal. 
	 */
	private static int[] channelPriority;
	
	/** 
	 * Estado de cada player. 
	 */
	private static int[] playerState;
	
	/** 
	 * Parâmetro "loopCount" do último evento tocado em cada canal. 
	 */
	private static int[] channelLoops;
	
	/** 
	 * Armazena valores de loops. 
	 */
	private static int[] channelRepeat;
	
	/** 
	 * Thread para tocar áudio. 
	 */
	private static Thread worker;
	
	/** 
	 * Instância do SoundPlayer. 
	 */
	private static SoundPlayer instance;
	
	/** 
	 * Fila de eventos de som (7 eventos de 5 valores por canal). 
	 */
	private static int[] eventQueue;
	
	/** 
	 * Cabeça da fila. 
	 */
	private static int[] eventHead;
	
	/** 
	 * Contagem de audios em espera na fila. 
	 */
	private static int[] eventCount;
	
	/** 
	 * Flag: eventos sendo processados. 
	 */
	private static boolean busy;
	
	/** 
	 * Buffer temporário de eventos de sons. 
	 */
	private static int[] eventTemp;
	
	/** 
	 * Índices IMA ADPCM. 
	 */
	private static short[] indexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	
	/** 
	 * Passos IMA ADPCM. 
	 */
	private static short[] stepTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	
	
	/** 
	 * Mascara para fila. 
	 * 
	 * @param value Valor em questão.
	 * @return Valor em questão após ser validado. 
	 */
	private static final int wrapIndex(int value) {
		// This maps any int into 0..6, the ring size of each channel queue. The loops run once per
		// multiple of 7, so inputs are expected to be close to the range.
		while (value >= 7) 
			value -= 7;
		while (value < 0) 
			value += 7;
		return value;
	}
	
	
	/**
	 * Enfileira evento. 
	 * 
	 * @param channel Canal.
	 * @param type Tipo de audio.
	 * @param sample Audio. 
	 * @param priority Prioridade.
	 * @param loopCount Número de repetições do loop.
	 * @param repeat Repetição do loop.
	 */
	private static synchronized void enqueueEvent(int channel, int type, int sample, int priority, int loopCount, int repeat) {
		if (!enabled)
			return;
		
		int index, offset;

		// A full ring drops its oldest event, so the new one does not overwrite a slot still queued.
		if (SoundPlayer.eventCount[channel] == 7) {
			SoundPlayer.eventHead[channel] = SoundPlayer.wrapIndex(SoundPlayer.eventHead[channel] + 1);
			SoundPlayer.eventCount[channel]--;
		}

		// Elimina eventos redundantes.
		int tail = SoundPlayer.wrapIndex(SoundPlayer.eventHead[channel] + SoundPlayer.eventCount[channel]);
		for (int i = 0; i < SoundPlayer.eventCount[channel]; i++) {
			// This walks backwards from the newest queued event to the oldest.
			index = wrapIndex(tail - i - 1);
			offset = channel * 7 * 5 + index * 5;
			if (SoundPlayer.eventQueue[offset] == type) {
				// An earlier event of the same type is neutralised by setting its type to 0. For
				// types 1 and 3 this happens only when the earlier event's priority is at least the
				// new one. A neutralised slot stays counted and is later dequeued as a no-op,
				// since type 0 matches no case.
				if (type != 3 && type != 1 || SoundPlayer.eventQueue[offset + 2] >= priority) {
					SoundPlayer.eventQueue[offset] = 0;
				}
			}
		}

		// Adiciona evento na fila.
		offset = channel * 7 * 5 + tail * 5;
		SoundPlayer.eventQueue[offset] = type;
		SoundPlayer.eventQueue[offset + 1] = sample;
		SoundPlayer.eventQueue[offset + 2] = priority;
		SoundPlayer.eventQueue[offset + 3] = loopCount;
		SoundPlayer.eventQueue[offset + 4] = repeat;
		SoundPlayer.eventCount[channel]++;
	}
	
	
	/**
	 * Enfileira evento. 
	 * 
	 * @param channel Canal.
	 * @param type Tipo de audio.
	 * @param sample Audio. 
	 * @param priority Prioridade.
	 * @param loopCount Número de repetições do loop.
	 * @param repeat Repetição do loop.
	 */
	private static void queueEvent(int channel, int type, int sample, int priority, int loopCount, int repeat) {
		enqueueEvent(channel, type, sample, priority, loopCount, repeat);
	}

	
	/** 
	 * Desenfileira evento. 
	 * 
	 * @param channel Canal.
	 * @param out Evento. 
	 */
	private static synchronized void dequeueEvent(int channel, int[] out) {
		int count = SoundPlayer.eventCount[channel];
		// out[5] receives the count before removal. Callers treat out[5] > 0 as "an event was
		// copied into out[0..4]", which is why eventTemp has 6 entries.
		out[5] = count;

		if (SoundPlayer.eventCount[channel] > 0) {
			// Recupera o evento e o remove da fila.
			int offset = channel * 7 * 5 + SoundPlayer.eventHead[channel] * 5;
			System.arraycopy(SoundPlayer.eventQueue, offset, out, 0, 5);
			SoundPlayer.eventHead[channel] = SoundPlayer.wrapIndex(SoundPlayer.eventHead[channel] + 1);
			SoundPlayer.eventCount[channel]--;
		}
	}

	
	/**
	 * Inicia SoundPlayer. 
	 * 
	 * @param unused Argumento. 
	 */
	static void init(int unused) {
		// Inicia arranjos 
		SoundPlayer.players = new Player[channelCount];
		SoundPlayer.playingIndex = new int[SoundPlayer.channelCount];
		SoundPlayer.channelPriority = new int[SoundPlayer.channelCount];
		SoundPlayer.playerState = new int[SoundPlayer.channelCount];
		SoundPlayer.channelLoops = new int[SoundPlayer.channelCount];
		SoundPlayer.channelRepeat = new int[SoundPlayer.channelCount];
		SoundPlayer.eventQueue = new int[SoundPlayer.channelCount * 7 * 5];
		SoundPlayer.eventHead = new int[SoundPlayer.channelCount];
		SoundPlayer.eventCount = new int[SoundPlayer.channelCount];
		// This holds one dequeued event (5 values) plus the queue count at index 5.
		SoundPlayer.eventTemp = new int[6];

		for (int i = 0; i < channelCount; i++) {
			SoundPlayer.playingIndex[i] = -1;
			SoundPlayer.eventHead[i] = 0;
			SoundPlayer.eventCount[i] = 0;
		}

		// Inicia amostras
		SoundPlayer.sampleCount = 43;
		// Valid sample indices are 0..42. loadSample, releaseSample and playSample check only for
		// negative indices.
		SoundPlayer.sampleData = new byte[43][];
		SoundPlayer.sampleTypes = new int[SoundPlayer.sampleCount];

		// Inicia parâmetros
		SoundPlayer.volume = 100;
		SoundPlayer.enabled = true;
		instance = new SoundPlayer();

		// Inicia thread worker
		SoundPlayer.worker = new Thread(SoundPlayer.instance);
		// The thread is started here, so init must run only once. A second call would start
		// another worker over the same arrays.
		SoundPlayer.worker.start();
	}
	
	
	/** 
	 * Carrega arquivo de som. 
	 * 
	 * @param pack Pacote.
	 * @param index Index.
	 * @param loop Loop.
	 */
	static void loadSample(String pack, int index, boolean loop) {
		if (!enabled)
			return;

		if (index < 0)
			return;

		Game.openResource(pack);
		byte[] data = Game.readResource(index);

		// Game.resourceType is read after readResource. It is taken as the format of the entry
		// just read and passed to Game.getContentType when a player is created.
		int type = Game.resourceType;

		if (enabled) {
			// An empty or missing entry leaves any previously loaded data for this index in place.
			if (data != null && data.length > 0) {
				sampleData[index] = data;
				SoundPlayer.sampleTypes[index] = type;
			}
		}
	}

	
	/** 
	 * Libera memória. 
	 * 
	 * @param index Index.
	 */
	static void releaseSample(int index) {
		if (!enabled)
			return;
		
		if (index < 0)
			return;
		
		sampleData[index] = null;
	}

	
	/** 
	 * Enfileira a reprodução de uma amostra no canal 0. 
	 * 
	 * @param unused Argumento 0.
	 * @param index Index.
	 * @param repeat Loop.
	 * @param unused2 Argumento 3.
	 * @param priority Argumento 4.
	 */
	static void playSample(int unused, int index, int repeat, int unused2, int priority) {
		if (index < 0)
			return;
		
		// Play always goes to channel 0. priority and repeat pass through, and 100 is the loop
		// count. The other arguments are unused.
		SoundPlayer.queueEvent(0, 3, index, priority, 100, repeat);
	}
	
	
	/** 
	 * Para o som em canais especificados. 
	 * 
	 * @param channel Canal.
	 */
	static void stopChannel(int channel) {
		SoundPlayer.queueEvent(channel, 4, -1, -1, -1, -1);
	}

	
	/**
	 * Prepara Player. 
	 * 
	 * @param channel Canal.
	 * @param sample Audio.
	 * @param priority Prioridade.
	 */
	private static void preparePlayer(int channel, int sample, int priority) throws IOException, MediaException {
		// While the channel is playing, a request with a priority above the current channel
		// priority is dropped, and the running sound keeps the player.
		if (SoundPlayer.playerState[channel] == 2 && SoundPlayer.channelPriority[channel] < priority)
			return;

		// If the same sample is already prepared or playing, the player is reused instead of being
		// rebuilt.
		if (SoundPlayer.playingIndex[channel] == sample && SoundPlayer.playerState[channel] != 0)
			return;

		closePlayer(channel);

		if (SoundPlayer.players[channel] == null) {
			if (sampleData[sample] == null)
				return;

			// The player reads straight from the cached bytes. The sample must be loaded through
			// loadSample before it can be played.
			SoundPlayer.players[channel] = Manager.createPlayer(new ByteArrayInputStream(SoundPlayer.sampleData[sample]), Game.getContentType(sampleTypes[sample]));
		}

		if (SoundPlayer.players[channel] == null)
			return;

		// realize and prefetch run on the worker thread, so the game thread is not blocked by
		// media setup.
		SoundPlayer.players[channel].realize();
		SoundPlayer.players[channel].prefetch();
		SoundPlayer.playerState[channel] = 1;
		SoundPlayer.playingIndex[channel] = sample;
	}

	
	/** 
	 * Redefine o volume para 100 (o valor recebido é ignorado). 
	 * 
	 * @param newVolume Volume.
	 */
	static void setVolume(int newVolume) {
		if (!enabled)
			return;

		volume = 100;
	}

	
	/** 
	 * Inicia a thread de som, se ela não estiver ativa. 
	 */
	static void resume() {
		if (worker != null && !worker.isAlive())
			worker.start();
	}

	
	/** 
	 * Processa os eventos da fila. 
	 */
	private static void processEvents() {
		if (!enabled)
			return;

		// This guards against re-entry, since stopAll may also call processEvents from the
		// caller's thread.
		synchronized (SoundPlayer.class) {
			if (SoundPlayer.busy)
				return;

			SoundPlayer.busy = true;
		}

		for (int i = 0; i < channelCount; i++) {
			int[] evtBuf = eventTemp;
			dequeueEvent(i, evtBuf);

			if (evtBuf[5] > 0) {
				// Verifica se o player ainda está tocando.
				if (SoundPlayer.playerState[i] == 2) {
					boolean playing;
					try {
						playing = isPlaying(i);
					} catch (Exception ex) {
						playing = false;
					}
					if (!playing)
						SoundPlayer.playerState[i] = 1;
				}

				// All queued events for the channel are drained in one pass. An exception in one
				// event is swallowed and the loop moves on to the next.
				for (; evtBuf[5] > 0; dequeueEvent(i, evtBuf)) {
					try {
						switch (evtBuf[0]) {
						case 1:
							preparePlayer(i, evtBuf[1], evtBuf[2]);
							break;
						case 2:
							closePlayer(i);
							break;
						case 3:
							int sample = evtBuf[1];
							int priority = evtBuf[2];
							int loopCnt = evtBuf[3];
							int repeat = evtBuf[4];

							// Pause is checked before and after the possibly slow prepare step, so
							// a pause that arrives in between cancels the start.
							if (!Game.paused) {
								preparePlayer(i, sample, priority);

								if (!Game.paused) {
									if (SoundPlayer.playerState[i] == 1 && SoundPlayer.players[i] != null) {
										// A repeat value of 0 means loop forever
										// (setLoopCount(-1)). Any other value is passed through as
										// the play count.
										if (repeat == 0)
											SoundPlayer.players[i].setLoopCount(-1);
										else
											SoundPlayer.players[i].setLoopCount(repeat);

										// Rewinding to 0 makes a reused player restart from the
										// beginning instead of resuming where it stopped.
										SoundPlayer.players[i].setMediaTime(0L);
										SoundPlayer.players[i].start();
										SoundPlayer.playerState[i] = 2;
										SoundPlayer.channelLoops[i] = loopCnt;
										SoundPlayer.channelRepeat[i] = repeat;
										SoundPlayer.channelPriority[i] = priority;
										SoundPlayer.playingIndex[i] = sample;
									}
								}
							}
							break;

						case 4:
							if (SoundPlayer.players[i] != null) {
								SoundPlayer.players[i].stop();
								SoundPlayer.playerState[i] = 1;
								closePlayer(i);
							}
							break;

						case 5:
							if (SoundPlayer.playerState[i] == 2 && SoundPlayer.players[i] != null) {
								SoundPlayer.players[i].stop();
								SoundPlayer.playerState[i] = 3;
							}

							break;

						case 6:
							if (SoundPlayer.playerState[i] == 3 && SoundPlayer.players[i] != null) {
								SoundPlayer.players[i].start();
								SoundPlayer.playerState[i] = 2;
							}
							break;
						}

					} catch (Exception ex) {

					}
				}
			}
		}

		SoundPlayer.busy = false;
	}

	
	/** 
	 * Executa a thread.
	 */
	public void run() {
		// This polls every 20 ms until worker is set to null.
		while (SoundPlayer.worker != null) {
			SoundPlayer.processEvents();
			
			try {
				Thread.sleep(20L);
				
			} catch (Exception ex) {
				
			}
		}
	}

	
	/** 
	 * Verifica se o player está tocando. 
	 * 
	 * @param index Index.
	 * @return retorna true se o player estiver no estado STARTED.
	 */
	protected static boolean isPlaying(int index) {
		if (!enabled)
			return false;

		if (index >= SoundPlayer.channelCount || SoundPlayer.players[index] == null)
			return false;
		else if (SoundPlayer.players[index].getState() != 400) {
			return false;
		}
		return true;
	}

	
	/**
	 * Fecha o player. 
	 * 
	 * @param index Index.
	 */
	private static void closePlayer(int index) throws MediaException {
		if (!enabled)
			return;

		if (SoundPlayer.players[index] != null) {
			SoundPlayer.players[index].stop();
			SoundPlayer.players[index].deallocate();
			SoundPlayer.players[index].close();
			SoundPlayer.players[index] = null;
		}

		// The state is reset even when there was no player, so a later prepare always rebuilds.
		SoundPlayer.playerState[index] = 0;
		SoundPlayer.playingIndex[index] = -1;
	}

	
	/**
	 * O player tocando. 
	 * 
	 * @param unused Player.
	 * @return retona o player até então tocando
	 */
	static int currentPlaying(int unused) {
		if (!enabled)
			return -1;

		// The argument is ignored. This reports the sample index on channel 0, or -1 if nothing is
		// prepared.
		if (SoundPlayer.playingIndex != null)
			return SoundPlayer.playingIndex[0];

		return -1;
	}

	/** Ends the worker thread: run() polls until worker is null. */
	static void stop() {
		worker = null;
	}

	/** Nulo. */
	static void noop(int unused, int unused2) {
		
	}

	/** Para todos os canais e, se o jogo estiver pausado, processa os eventos. */
	static void stopAll() {
		try {
			// Stops are only queued here. While the game is paused they are applied at once on
			// this thread. Otherwise the worker applies them on its next cycle.
			for (int i = 0; i < channelCount; i++)
				stopChannel(i);

			if (Game.paused)
				processEvents();

			if (Game.paused)
				processEvents();

		} catch (Exception ex) {
			
		}
	}
}
