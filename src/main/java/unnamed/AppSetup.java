package unnamed;

public class AppSetup {
}
