/*
 * Builds the default data source from settings and serves other databases through
 * switchDataSource. Each other database gets one SimpleDataSource, created on first request and
 * then cached. Both methods that touch the cache are synchronized. getAll returns this object
 * first, then the cached sources in the order they were first requested.
 */
package cn.zalmebex.nbquerier.test.datasrouce;

import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.ds.simple.SimpleDataSource;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 测试数据源: 本机 PostgreSQL 上基于 DriverManager 的 hutool SimpleDataSource。
 * 地址、用户、密码依次取系统属性 test.db.url / test.db.user / test.db.password,
 * 再取环境变量 TEST_DB_URL / TEST_DB_USER / TEST_DB_PASSWORD,
 * 默认 jdbc:postgresql://localhost:5432/test, 用户 postgres, 无密码。
 */
public class TestDataSource extends SimpleDataSource implements INbDataSource {

    /**
     * Keyed by the exact name given to switchDataSource. Entries are never removed, so each
     * distinct name keeps its data source for the life of this object.
     */
    private final Map<String, DataSource> dataSources = new LinkedHashMap<>();

    public TestDataSource() {
        // The URL is resolved once here and handed to the private constructor, because super must
        // come first and needs the URL twice: once for itself and once to pick the driver.
        this(setting("test.db.url", "jdbc:postgresql://localhost:5432/test"));
    }

    private TestDataSource(String url) {
        super(url, setting("test.db.user", "postgres"), setting("test.db.password", null), driverOf(url));
    }

    /**
     * 名称为 JDBC URL 时连接该地址(用户和密码写在 URL 中), 否则连接同一服务器上名为 dataSourceName 的数据库
     */
    @Override
    public synchronized DataSource switchDataSource(String dataSourceName) {
        if (StrUtil.isBlank(dataSourceName)) {
            return this;
        }
        return dataSources.computeIfAbsent(dataSourceName, name -> name.startsWith("jdbc:")
                ? new SimpleDataSource(name, null, null, driverOf(name))
                : new SimpleDataSource(StrUtil.subBefore(getUrl(), "/", true) + "/" + name, getUser(), getPass(), getDriver()));
    }

    @Override
    public synchronized Collection<DataSource> getAll() {
        List<DataSource> all = new ArrayList<>();
        all.add(this);
        all.addAll(dataSources.values());
        return all;
    }

    private static String setting(String key, String defaultValue) {
        // The system property wins over the environment variable. The variable name is derived
        // from the key: "test.db.url" becomes "TEST_DB_URL". A blank value also falls back to the
        // default.
        String value = System.getProperty(key, System.getenv(key.toUpperCase().replace('.', '_')));
        return StrUtil.blankToDefault(value, defaultValue);
    }

    private static String driverOf(String url) {
        try {
            // getDriver throws SQLException when no registered driver accepts the URL. Rethrowing
            // unchecked keeps the URL in the message and stops construction.
            return DriverManager.getDriver(url).getClass().getName();
        } catch (SQLException e) {
            throw new IllegalStateException("no JDBC driver for " + url, e);
        }
    }
}
