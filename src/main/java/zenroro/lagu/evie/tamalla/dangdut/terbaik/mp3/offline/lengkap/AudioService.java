package zenroro.lagu.evie.tamalla.dangdut.terbaik.mp3.offline.lengkap;

public class AudioService {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }
}
