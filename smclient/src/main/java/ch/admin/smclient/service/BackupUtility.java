/*
 * Backs up one mandant's database rows and its config and messages folders into the mandant's
 * backup folder, and restores them. backupDB reads every listed table's rows for a sedex ID into
 * an ordered map, serializes it to tables.ser, then copies the folders beside it. restoreTables
 * reads that map back, deletes the mandant's rows in reverse table order and inserts the saved
 * rows in forward order. restoreFiles swaps the folders. All JDBC runs through work(), inside one
 * transaction of ContextInitializationHelper, and all folders come from DirectoryRepository.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.process.util.ContextInitializationHelper;
import ch.admin.smclient.util.ServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Backs up a mandant's tables and files (config and stored messages) into its backup folder, and
 * puts them back.
 */
public class BackupUtility {

	/**
	 * Name of the serialized table map inside the backup folder; restoreTables takes its absence
	 * to mean that no table backup exists.
	 */
	private static final String TABLES_FILE = "tables.ser";

	/**
	 * Subfolders of the mandant folder that are copied; restoreFiles treats the first one, config,
	 * as the sign that a file backup exists.
	 */
	private static final String[] FOLDERS = { "config", "messages" };

	/**
	 * Each table of a mandant's rows, in insert order, with the condition on the sedex ID.
	 */
	private static final String[][] TABLES = {
		{ "Property", "mandant_sedexId = ?" },
		{ "MANDANT_DOMAIN", "SEDEXID = ?" },
		{ "SMC_USER", "mandant_sedexId = ?" },
		{ "USER_ROLE", "USER_ID in (select id from SMC_USER where mandant_sedexId = ?)" },
		{ "Message", "mandant_sedexId = ?" },
		{ "Audit", "message_id in (select id from Message where mandant_sedexId = ?)" },
		{ "GroupedMessageAudit", "message_id in (select id from Message where mandant_sedexId = ?)" },
	};

	/**
	 * Read only by init; the backup and restore methods take the sedex ID as a parameter instead.
	 */
	private String sedexId;

	public void setSedexId(String sedexId) {
		this.sedexId = sedexId;
	}

	/**
	 * Readies the backup folder of the mandant set before.
	 */
	public void init() {
		// The returned folder is discarded; the call is made because DirectoryRepository creates
		// the folder with mkdirs.
		getBackupDir(sedexId);
	}

	/**
	 * Each table becomes a list whose first array holds the column names, followed by one array
	 * per row. For example, 3 columns and 2 matching rows give three arrays of length 3. The
	 * LinkedHashMap keeps the TABLES order.
	 */
	public void backupDB(String sedexId) {
		File dir = getBackupDir(sedexId);
		Map<String, List<Object[]>> tables = new LinkedHashMap<String, List<Object[]>>();
		work(connection -> {
			for (String[] table : TABLES) {
				// Every condition has exactly one placeholder, bound to the sedex ID. Child tables
				// are matched through a subselect on their parent's mandant.
				try (PreparedStatement select = connection.prepareStatement("select * from " + table[0] + " where " + table[1])) {
					select.setString(1, sedexId);
					try (ResultSet rows = select.executeQuery()) {
						List<Object[]> values = new ArrayList<Object[]>();
						int columns = rows.getMetaData().getColumnCount();
						Object[] names = new Object[columns];
						for (int i = 0; i < columns; i++) {
							// JDBC columns count from 1, hence i + 1.
							names[i] = rows.getMetaData().getColumnName(i + 1);
						}
						values.add(names);
						while (rows.next()) {
							Object[] row = new Object[columns];
							for (int i = 0; i < columns; i++) {
								row[i] = rows.getObject(i + 1);
							}
							values.add(row);
						}
						// A table with no matching rows still gets an entry holding only the names
						// row, so a restore finds every table.
						tables.put(table[0], values);
					}
				}
			}
		});
		// The map is written only after all queries have finished. A row value that is not
		// Serializable makes writeObject throw an IOException, which is rethrown unchecked.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, TABLES_FILE)))) {
			out.writeObject(tables);
			for (String folder : FOLDERS) {
				File source = new File(getMandantDir(sedexId), folder);
				File target = new File(dir, folder);
				// The old copy is removed first so files deleted since the last backup do not
				// survive. A missing source leaves no such folder in the backup.
				FileUtils.deleteDirectory(target);
				if (source.isDirectory()) {
					FileUtils.copyDirectory(source, target);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Replaces the mandant's rows by those of the backup; false when there is none.
	 */
	@SuppressWarnings("unchecked")
	public boolean restoreTables(String sedexId) {
		File file = new File(getBackupDir(sedexId), TABLES_FILE);
		// A missing backup returns false before the database is touched.
		if (!file.isFile()) {
			return false;
		}
		Map<String, List<Object[]>> tables;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			tables = (Map<String, List<Object[]>>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot read the backup of " + sedexId, e);
		}
		work(connection -> {
			// Deletes run in reverse order so dependent rows go first. Audit and
			// GroupedMessageAudit select their rows through Message, so Message rows must still
			// exist when those deletes run.
			for (int t = TABLES.length - 1; t >= 0; t--) {
				try (PreparedStatement delete = connection.prepareStatement("delete from " + TABLES[t][0] + " where " + TABLES[t][1])) {
					delete.setString(1, sedexId);
					delete.executeUpdate();
				}
			}
			// Inserts run in forward order, so parent rows such as SMC_USER and Message exist
			// before the rows that refer to them.
			for (String[] table : TABLES) {
				List<Object[]> rows = tables.get(table[0]);
				Object[] names = rows.get(0);
				// The column list is rebuilt from the saved names row, so the insert matches the
				// column order of the backup rather than the current table.
				String columns = String.join(", ", Arrays.stream(names).map(String::valueOf).toArray(String[]::new));
				String marks = String.join(", ", Collections.nCopies(names.length, "?"));
				try (PreparedStatement insert = connection.prepareStatement("insert into " + table[0] + " (" + columns + ") values (" + marks + ")")) {
					// The names row is skipped; a table that had no rows inserts nothing.
					for (Object[] row : rows.subList(1, rows.size())) {
						for (int i = 0; i < row.length; i++) {
							insert.setObject(i + 1, row[i]);
						}
						insert.executeUpdate();
					}
				}
			}
		});
		return true;
	}

	/**
	 * Replaces the mandant's config and stored messages by those of the backup; false when there is
	 * none.
	 */
	public boolean restoreFiles(String sedexId) {
		File dir = getBackupDir(sedexId);
		// Only config is checked. If messages is absent from the backup, the mandant's messages
		// folder is still deleted and nothing replaces it.
		if (!new File(dir, FOLDERS[0]).isDirectory()) {
			return false;
		}
		try {
			for (String folder : FOLDERS) {
				File target = new File(getMandantDir(sedexId), folder);
				FileUtils.deleteDirectory(target);
				if (new File(dir, folder).isDirectory()) {
					FileUtils.copyDirectory(new File(dir, folder), target);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	/**
	 * The Hibernate Session is unwrapped so the lambda gets the raw JDBC connection of the
	 * transaction.
	 */
	private static void work(Work work) {
		ServicesUtil.getComponent(ContextInitializationHelper.class).transaction(em -> {
			em.unwrap(Session.class).doWork(work);
			return null;
		});
	}

	private static File getBackupDir(String sedexId) {
		return ServicesUtil.getComponent(DirectoryRepository.class).getBackupDir(sedexId);
	}

	private static File getMandantDir(String sedexId) {
		// The mandant folder is the parent of config, that is, home/sedexId.
		return ServicesUtil.getComponent(DirectoryRepository.class).getConfigDir(sedexId).getParentFile();
	}
}
