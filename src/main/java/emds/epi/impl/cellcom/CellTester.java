package emds.epi.impl.cellcom;

import java.io.IOException;

/**
 * Test entry point for cell communication
 * 
 *
 */
public class CellTester {
    
    public static NodeConnectionHandler callback = null;
	public CellTester() {
    }
 
    public static void main(String[] args) throws IOException, InterruptedException {
    }
 
}
