// Stand-in for the host platform's database session: the signed-in user, the tenant and a transaction flag.
package matrix.db;

public class Context {
	private final String user;
	private final String tenant;
	private boolean transactionActive;

	public Context(String user, String tenant) {
		this.user = user;
		this.tenant = tenant;
	}

	public String getUser() {
		return user;
	}

	public String getTenant() {
		return tenant;
	}

	public void start(boolean update) {
		transactionActive = true;
	}

	public void commit() {
		transactionActive = false;
	}

	public void abort() {
		transactionActive = false;
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void close() {
		transactionActive = false;
	}
}
