/*
 * Loads, caches, saves and deletes rows of the record table as RecordEntity objects, mapped by
 * reflection over the entity's @Column and @Id fields. Queries return all rows, or the rows whose
 * record_date lies in an inclusive range. Each result row reuses the cached entity with the same
 * id, so repeated queries return the same objects. Before each query the matching rows are counted
 * and the whole cache is dropped if it would grow too far. Inserts and deletes notify registered
 * listeners; updates do not.
 */
package com.ralveza.gantengtimesheet.db;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordEntityCollection {
    /**
     * Together with THRESHOLD, this sets the trigger point: the cache is cleared once counted rows
     * plus cached entries reach 520.
     */
    private final int MAX_CACHE_SIZE = 500;
    private final int THRESHOLD = 20;
    private static RecordEntityCollection instance;
    /**
     * Maps id to entity; the initial capacity is only a sizing hint, not a bound.
     */
    private final Map<Integer, RecordEntity> cache = new HashMap<Integer, RecordEntity>(MAX_CACHE_SIZE);
    private final String LOAD_SQL = "SELECT * FROM record";
    private final String NUMBER_OF_ROWS_SQL = "SELECT COUNT(*) FROM record";
    private final String LOAD_DATE_SUFFIX_SQL = " WHERE record_date >= ? AND record_date <= ?";
    private String idColumnName;
    private final String INSERT_SQL= "INSERT INTO record (";
    private final String UPDATE_SQL= "UPDATE record SET";
    private final List<RecordEntityCollectionListener> listeners =
            new ArrayList<RecordEntityCollectionListener>();
    private final String DELETE_SQL = "DELETE FROM record WHERE " + getIdColumnName() +  
            " = ?";
    
    public static synchronized RecordEntityCollection getInstance() {
        if (instance == null) {
            instance = new RecordEntityCollection();
        }
        return instance;
    }

    private RecordEntityCollection() {

    }
    
    //Clear cache. This is useful if you modified an entity from other sources
    //and we do not want to get outdated values.
    public void clearCache() {
        cache.clear();
    }

    public List<RecordEntity> getAllRecordEntities() {
        // An empty suffix selects every row and binds no parameters.
        return getRecordEntities("");
    }
    public List<RecordEntity> getRecordEntities(Date date) {
        // The same value serves as both bounds, so only rows whose record_date equals it match.
        return getRecordEntities(LOAD_DATE_SUFFIX_SQL, date, date);
    }
    public List<RecordEntity> getRecordEntities(Date startDate, Date endDate) {
        // Checked only with assertions enabled; the start must not be after the end.
        assert(startDate.before(endDate) || startDate.equals(endDate));
        return getRecordEntities(LOAD_DATE_SUFFIX_SQL, startDate, endDate);
    }
    /**
     * Synchronized so that counting, a possible cache clear and loading happen together for one
     * caller. The same suffix and parameters feed both the COUNT query and the SELECT, with
     * parameters bound from index 1 in each. On SQLException the trace is printed and the rows
     * gathered so far are returned.
     */
    private synchronized List<RecordEntity> getRecordEntities(String suffix, Object... params) {
        List<RecordEntity> ret = new ArrayList<RecordEntity>();
        try {
            int numberOfRows = getNumberOfRows(NUMBER_OF_ROWS_SQL + suffix, params);
            //Clear the whole cache if it would grow too large
            clearCacheIfRequired(numberOfRows);

            PreparedStatement ps = DbManager.getInstance().getConnection().prepareStatement(LOAD_SQL + suffix);
            for (int i=0; i<params.length; i++) {
                ps.setObject(i+1, params[i]);
            }
            ResultSet rs = ps.executeQuery();

            while(rs.next()) {
                // A cache hit returns the earlier object without rereading the row's other
                // columns. Changes made to the table by other means are therefore not seen until
                // clearCache runs.
                int id = rs.getInt(getIdColumnName());
                if (cache.containsKey(id)) {
                    ret.add(cache.get(id));
                } else {
                    RecordEntity record = createRecordEntity(rs);
                    if (record != null) {
                        cache.put(id, record);
                        ret.add(record);
                    }
                }
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
    private String getIdColumnName() {
        if (idColumnName != null) {
            return idColumnName;
        }
        Field[] fields = RecordEntity.class.getDeclaredFields();
        for (Field field : fields) {
            Id id = field.getAnnotation(Id.class);
            if (id != null) {
                Column column = field.getAnnotation(Column.class);
                idColumnName = column.name();
                break;
            }
        }
        if (idColumnName == null) {
            throw new RuntimeException("ID annotation could not be found");
        }
        return idColumnName;
    }
    private RecordEntity createRecordEntity(ResultSet rs) throws SQLException {
        RecordEntity record = new RecordEntity();
        Field[] fields = RecordEntity.class.getDeclaredFields();
               
        for (Field f : fields) {
            Column column = f.getAnnotation(Column.class);
            assert(column != null);
            f.setAccessible(true);
            Class c = f.getType();
            try {
                f.set(record, c.cast(rs.getObject(column.name())));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
        return record;        
    }
    
    /**
     * Binds parameters from index 1, runs the count query and returns the single value in its
     * first column.
     */
    private int getNumberOfRows(String SQL, Object... params) throws SQLException {
        PreparedStatement ps = DbManager.getInstance().getConnection().prepareStatement(SQL);

        for (int i=0; i<params.length; i++) {
            ps.setObject(i+1, params[i]);
        }
        ResultSet rs = ps.executeQuery();
        rs.next();
        int numberOfRows = rs.getInt(1);
        rs.close();
        ps.close();        
        return numberOfRows;        
    }

    /**
     * For example, 480 cached entries plus a query counting 40 rows gives 520, which reaches 500 +
     * 20, so the cache is emptied and rebuilt from this query. With 30 rows the sum is 510 and the
     * cache is kept. Rows already cached are counted in both terms.
     */
    private boolean clearCacheIfRequired(int numberOfRows) {
        if (numberOfRows + cache.size() >= MAX_CACHE_SIZE + THRESHOLD) {
            cache.clear();
            return true;
        }
        return false;        
    }
    /**
     * Uses update when isNew() is false and insert otherwise; only a successful insert notifies
     * listeners. SQLException from either path is printed and gives false.
     */
    public boolean save(RecordEntity record) {
        boolean ret = false;
        try {
            if (!record.isNew()) {
                ret = update(record);
            } else {
                ret = insert(record);
                if (ret) {
                    fireCollectionChanged();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return ret;
    }    
    private boolean insert(RecordEntity record) throws SQLException {
        StringBuilder sbStatement = new StringBuilder();
        Field[] fields = RecordEntity.class.getDeclaredFields();
        int noOfCols = 0;
        Field idField = null;
        for (int i=0; i<fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            Column column = f.getAnnotation(Column.class);
            Id id = f.getAnnotation(Id.class);

            if (id == null && column != null) {
                sbStatement.append(column.name());
                if (i < fields.length - 1) {
                    sbStatement.append(',');
                }
                noOfCols++;
            } else if (id != null) {
                idField = f;
            }
        }
        sbStatement.append(") VALUES(");
        for (int i=0; i<noOfCols; i++) {
            sbStatement.append('?');
            if (i < noOfCols - 1) {
                sbStatement.append(',');
            }
        }
        sbStatement.append(')');
        PreparedStatement ps = DbManager.getInstance().getConnection().
                prepareStatement(INSERT_SQL + sbStatement.toString(), Statement.RETURN_GENERATED_KEYS);
        try {
            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                f.setAccessible(true);
                Column column = f.getAnnotation(Column.class);
                Id id = f.getAnnotation(Id.class);

                if (id == null && column != null) {
                    if (f.getType() == Date.class) {
                        ps.setObject(i, DbUtil.formatDateTime((Date)f.get(record)));
                    } else {
                        ps.setObject(i, f.get(record));
                    }
                } 
            }
            ps.executeUpdate();
            ResultSet generatedRs = ps.getGeneratedKeys();
            generatedRs.next();
            idField.setAccessible(true);
            //set the generated id to the record entity
            idField.set(record, generatedRs.getInt(1));
            generatedRs.close();
            ps.close();
            return true;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } 
        return false;
    }
    private boolean update(RecordEntity record) throws SQLException {
        StringBuilder sbStatement = new StringBuilder();
        Field[] fields = RecordEntity.class.getDeclaredFields();
        for (int i=0; i<fields.length; i++) {
            Field f = fields[i];
            Column column = f.getAnnotation(Column.class);
            Id id = f.getAnnotation(Id.class);
            if (id == null && column != null) {
                sbStatement.append(" " + column.name() + "=?");
                if (i < fields.length - 1) {
                    sbStatement.append(',');
                }
            } 
        }
        sbStatement.append(" WHERE " + getIdColumnName() + " = " + record.getId());
        PreparedStatement ps = DbManager.getInstance().getConnection().
                prepareStatement(UPDATE_SQL + sbStatement.toString());
        for (int i=0; i<fields.length; i++) {
            Field f = fields[i];
            f.setAccessible(true);
            Column column = f.getAnnotation(Column.class);
            Id id = f.getAnnotation(Id.class);

            if (id == null && column != null) {
                try {
                    if (f.getType() == Date.class) {
                        ps.setObject(i, DbUtil.formatDateTime((Date)f.get(record)));
                    } else {
                        ps.setObject(i, f.get(record));
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                    return false;
                }
            } 
        }
        ps.executeUpdate();
        ps.close();
        return true;
    }
    /**
     * Calls listeners in registration order on the caller's thread; a listener added twice is
     * called twice.
     */
    public void fireCollectionChanged() {
        for (RecordEntityCollectionListener listener : listeners) {
            listener.collectionChanged();
        }
        
    }
    public void addListener(RecordEntityCollectionListener listener) {
        listeners.add(listener);
    }
    /**
     * Removes only the first matching registration.
     */
    public void removeListener(RecordEntityCollectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns false for a never-stored entity without touching the database. Otherwise it deletes
     * by id, drops the cache entry and notifies listeners; SQLException is printed and gives
     * false.
     */
    public boolean delete(RecordEntity record) {
        if (record.isNew()) {
            //do nothing. It was not stored into the database in the first place
            return false;
        }
        try {
            PreparedStatement ps = DbManager.getInstance().getConnection().
                    prepareStatement(DELETE_SQL);
            ps.setObject(1, record.getId());
            ps.executeUpdate();
            ps.close();
            cache.remove(record.getId());
            fireCollectionChanged();
            return true;            
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
